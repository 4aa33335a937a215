import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;

public final class LocaleSource extends Canvas implements Runnable {
  private GameMidlet midlet;
  private String[] suspendedMessage = {"GAME IS SUSPENDED.", "PLEASE REVERT PHONE DISPLAY TO DEFAULT ORIENTATION TO RESUME."};
  private static char[] charTable;
  private SoundPlayer sound;
  private Command primaryCommand;
  private Command secondaryCommand;
  private static int mazeWidth;
  private static short[][] mapPoints;
  private int[] bonus = new int[13];
  private static int bonusState;
  private byte[][] directionTable = new byte[11][4];
  private byte[][] speedTable = new byte[7][8];
  private byte[] dirX;
  private byte[] dirY;
  static int[] gameVars;
  private int[][] ghosts = new int[4][16];
  private int counter;
  private int frameIndex;
  private int status = 0;
  private byte[] levelParams;
  private int[] requestedDirections;
  private boolean[] cpuControlled;
  private int highlightMode;
  private int highlightedGhost;
  private byte[][] scores;

  private void initGhosts(int initialMode) {
		for(int b = 0; b < 4; b++) { 
			// Cell coordinates become pixels as cell * 8 + 4, the cell centre. x gets 4 more, so
			// cell 13 gives 112.
			this.ghosts[b][0] = (this.mapPoints[9][b] << 3) + 4 + 4; 
			this.ghosts[b][1] = (this.mapPoints[10][b] << 3) + 4; 
			this.ghosts[b][2] = this.ghosts[b][0]; 
			this.ghosts[b][3] = this.ghosts[b][2]; 
			this.ghosts[b][4] = this.ghosts[b][1]; 
			this.ghosts[b][5] = this.directionTable[9][b];
			// The sprite base is 32 for the highlighted ghost unless highlightMode is 1, else 8
			// per ghost. Two frames per direction follow, so ghost 2 facing 3 uses 22.
			this.ghosts[b][6] = 0 + ((this.highlightMode != 1 && b == this.highlightedGhost) ? 32 : b << 3);
			this.ghosts[b][6] += this.ghosts[b][5] << 1;
			this.ghosts[b][7] = initialMode; 
			this.ghosts[b][8] = 0; 
			this.ghosts[b][11] = 0; 
			this.ghosts[b][10] = 0; 
			this.ghosts[b][9] = 0; 
			this.ghosts[b][12] = 0; 
			this.ghosts[b][13] = 0; 
			this.ghosts[b][14] = 1; 
			this.ghosts[b][15] = 0; 
		}
    
    this.gameVars[90] = 0;
    this.gameVars[90] += 21;
    this.gameVars[89] = this.gameVars[90];
  }		
    
  private void updateGhosts() {
    for(int b = 0; b < 4; b++) {
    boolean blocked = false;
    int c = 0;
    boolean d = this.cpuControlled[b];
    // A ghost only advances while gameVars[13] is zero, except in mode 3, which keeps moving.
    if(this.gameVars[13] == 0 || this.ghosts[b][7] == 3) { 
     if(this.ghosts[b][8] == 11) {
      this.ghosts[b][8] = 4;
      this.ghosts[b][7] = 3;
     }
    else { 
     c = this.cellFlags(this.ghosts[b][0], this.ghosts[b][1]); 
     // speed accumulates until a full step of 32 is reached
     int g = 0;
     if(this.ghosts[b][7] == 3) g = 32;
     else {
     if(b == 0 && this.gameVars[14] != 0 && this.ghosts[b][7] != 2) g = 1 + this.gameVars[14];
     else if(this.ghosts[b][15] > 0 && this.ghosts[b][7] != 2) g = 3;
     else  g = 3 + this.ghosts[b][7];
     int h = this.levelParams[6];
     // Player-steered ghosts keep levelParams[6] as their row; other ghosts use the next row up,
     // capped at row 3.
     if(!d && ++h > 3) h = 3; 
     g = this.speedTable[h][g];
     if(this.ghosts[b][15] > 0 && this.ghosts[b][7] == 2) g += 2;
     }
     // The remainder is kept between ticks. A speed of 12 counts 12, 24, 36, steps on the third
     // tick and carries 4 into the next count.
     this.ghosts[b][13] += g;
     if(this.ghosts[b][13] >= 32) {
      this.ghosts[b][13] -= 32;
      if(this.ghosts[b][9] == 1) { 
       this.ghosts[b][9] = 0;
       this.ghosts[b][10] = 0;
       if(this.ghosts[b][7] != 3) {
        // A zero from levelParams[4] gives no timer, so the ghost keeps its mode and state.
        this.ghosts[b][12] = this.levelParams[4] * 600; 
        if((this.ghosts[b][8] >= 1) && (this.ghosts[b][8] <= 3)) {
         if(this.ghosts[b][12] != 0) this.ghosts[b][8] = 3; 
         // XOR 2 turns a direction into its opposite. Only CPU ghosts already outside the house
         // reverse.
         if(this.ghosts[b][14] == 0) if(this.ghosts[b][7] != 3) if(d) this.ghosts[b][5] ^= 2; 
        }
        if(this.ghosts[b][12] != 0) this.ghosts[b][7] = 2;
       }
      }
      else if(this.ghosts[b][10] == 1){ 
       this.ghosts[b][10] = 0;
       if((this.ghosts[b][8] == 1) || (this.ghosts[b][8] == 2)) if(this.ghosts[b][14] == 0) if(this.ghosts[b][7] != 3) if(d) this.ghosts[b][5] ^= 2; 
      }
      if(this.ghosts[b][8] != 0) { 
       if(this.ghosts[b][14] != 1) { 
       // Player-steered ghosts in states 1 to 3 turn on request at any pixel, not only at cell
       // centres.
       if(!d && this.ghosts[b][8] > 0 && this.ghosts[b][8] < 4) blocked = this.applyRequestedDirection(b);
       // new directions are only chosen at the centre of a cell
       else if((this.ghosts[b][0] & 7) == 4 && (this.ghosts[b][1] & 7) == 4) {
       switch(this.ghosts[b][8]) {
        case 4:
         if(this.ghosts[b][0] == (this.mapPoints[2][0] << 3) + 4 && this.ghosts[b][1] == (this.mapPoints[2][1] - 1 << 3) + 4) {
          this.ghosts[b][8] = 8;
          this.ghosts[b][5] = 1;
          this.ghosts[b][14] = 1;
          // The two-pixel nudge lines the ghost up with the door column tested in states 6, 9 and
          // 10. It is taken off again when state 7 lets the ghost out.
          this.ghosts[b][0] += 2;
         }
         else {
          this.ghosts[b][5] = this.directionToward(this.ghosts[b][0], this.ghosts[b][1], this.mapPoints[2][0] << 3, this.mapPoints[2][1] - 1 << 3, this.ghosts[b][5], c);
         }     
        break;
         
        case 1:
         this.ghosts[b][5] = this.chooseDirection(b, 0);
        break;
         
        case 2:
         switch(b) {
          case 0:
           this.ghosts[b][5] = this.directionToward(this.ghosts[b][0], this.ghosts[b][1], this.gameVars[16], this.gameVars[17], this.ghosts[b][5], c);
          break;
          case 1:
           // Ghost 1 aims three cells (24 pixels) ahead of that position, along the direction in
           // gameVars[20].
           this.ghosts[b][5] = this.directionToward(this.ghosts[b][0], this.ghosts[b][1], this.gameVars[16] + ((this.dirX[this.gameVars[20]] * 3) << 3), this.gameVars[17] + ((this.dirY[this.gameVars[20]] * 3) << 3), this.ghosts[b][5], c);
          break;
          case 2:
           // Ghost 2 aims at the point that mirrors ghost 0 through the position in gameVars[16]
           // and [17]. With ghost 0 at x 100 and that position at x 120, the target x is 140.
           this.ghosts[b][5] = this.directionToward(this.ghosts[b][0], this.ghosts[b][1], (this.gameVars[16] << 1) - this.ghosts[0][0], (this.gameVars[17] << 1) - this.ghosts[0][1], this.ghosts[b][5], c);
          break;
          case 3: {
           // Within 64 pixels (eight cells) on both axes, ghost 3 stops chasing and picks its
           // direction through chooseDirection instead.
           if((this.ghosts[b][0] - this.gameVars[16] > -64 && this.ghosts[b][0] - this.gameVars[16] < 64) && (this.ghosts[b][1] - this.gameVars[17] > -64 && this.ghosts[b][1] - this.gameVars[17] < 64)) this.ghosts[b][5] = this.chooseDirection(b, (c & 32));
           else this.ghosts[b][5] = this.directionToward(this.ghosts[b][0], this.ghosts[b][1], this.gameVars[16], this.gameVars[17], this.ghosts[b][5], c);
          }
         }
        break;
          
        case 3:
         this.ghosts[b][5] = this.chooseDirection(b, 0);
        }
       }
       }
       else {
        switch(this.ghosts[b][8]) {
         case 5:
          // States 5 to 10 move the ghost inside the house. State 8 descends, 9 and 10 slide
          // ghosts 2 and 3 sideways, 5 bobs until released, 6 returns to the door column and 7
          // rises to the door.
          if(this.ghosts[b][11] == 1 && (this.mapPoints[2][1] + 2 << 3) + 4 == this.ghosts[b][1]) { 
           this.ghosts[b][11] = 2;
           this.ghosts[b][8] = 6;
            switch(b) {
             case 2: this.ghosts[b][5] = 0; break;
             case 3: this.ghosts[b][5] = 2;
            }
          }
          else {
           if(this.ghosts[b][1] < this.mapPoints[2][1] + 2 << 3) this.ghosts[b][5] = 1;
           else if(this.ghosts[b][1] > this.mapPoints[2][1] + 3 << 3) this.ghosts[b][5] = 3;
          }
         break;
          
          
         case 6:
          if((this.mapPoints[2][0] << 3) + 4 + 2 == this.ghosts[b][0]) {
           this.ghosts[b][8] = 7;
					 this.ghosts[b][5] = 3;
          }
        break;
          
         case 7: 
          if(this.ghosts[b][11] != 0) {
           if(this.ghosts[b][11] < 3) this.ghosts[b][5] = 3;
           this.ghosts[b][11] = 3;
           if(this.ghosts[b][1] <= (this.mapPoints[2][1] - 1 << 3) + 4) {
            // Clamp to the door row so that a step larger than one pixel cannot overshoot it.
            this.ghosts[b][1] = (this.mapPoints[2][1] - 1 << 3) + 4;
            this.ghosts[b][11] = 0;
            this.ghosts[b][14] = 0;
            this.updateGhostMode(b, false);
            this.ghosts[b][0] -= 2;
            // CPU ghosts, or a request with bit 0 set, leave heading in direction 2; otherwise the
            // requested direction is tried.
            if(d || (this.requestedDirections[b] & 1) != 0) this.ghosts[b][5] = 2;
            else applyRequestedDirection(b);
           }
          }
          else {
           if(this.ghosts[b][1] < (this.mapPoints[2][1] + 1 << 3) + 4 + 2) this.ghosts[b][5] = 1;
           else if(this.ghosts[b][1] > (this.mapPoints[2][1] + 3 << 3) + 4 - 2) this.ghosts[b][5] = 3;
          }
         break;
          
          
         case 8:
          if(this.ghosts[b][1] == (this.mapPoints[2][1] + 2 << 3) + 4) {
           switch(b) {
            case 0:
            case 1:{
             this.ghosts[b][8] = 7;
             this.ghosts[b][7] = 1;
             this.ghosts[b][11] = 1;
            }
            break;
            case 2: 
             this.ghosts[b][5] = 2; 
             this.ghosts[b][8] = 9;
            break;
            case 3: 
             this.ghosts[b][5] = 0; 
             this.ghosts[b][8] = 10;
           }
          }
         break;
          
          
         case 9:
          if(this.ghosts[b][0] == (this.mapPoints[2][0] - 2 << 3) + 4 + 2) {
           this.ghosts[b][8] = 5;
           this.ghosts[b][7] = 1;
           this.ghosts[b][5] = 0;
           this.ghosts[b][11] = 1;
          }
         break;
          
         case 10:
          if(this.ghosts[b][0] == (this.mapPoints[2][0] + 2 << 3) + 4 + 2) { 
           this.ghosts[b][8] = 5;
           this.ghosts[b][7] = 1;
           this.ghosts[b][5] = 2;
           this.ghosts[b][11] = 1;
          }
        }            
       }
      }                    
      switch(this.ghosts[b][7]){ 
       case 1:
        this.ghosts[b][6] = 0 + ((this.highlightMode != 1 && b == this.highlightedGhost) ? 32 : b << 3);
        this.ghosts[b][6] += this.ghosts[b][5] << 1; 
       break;
        
       case 2: { 
        // In the last 3000 timer units the sprite alternates between 50 and 48 every 512
        // milliseconds, but only while gameVars[1] is 24.
        if(this.ghosts[b][12] < 3000 && ((int)System.currentTimeMillis() & 512) == 0 && this.gameVars[1] == 24) this.ghosts[b][6] = 50;
        else this.ghosts[b][6] = 48; 
        if(this.ghosts[b][12] == 0) {
         this.ghosts[b][7] = 1; 
         if(this.ghosts[b][8] == 3) this.updateGhostMode(b, false);
        }
       }
       break;
  
       case 3:
        this.ghosts[b][6] = 40 + (this.ghosts[b][5] << 1); 
      }
      if(((!blocked) && this.gameVars[1] == 24) || (this.gameVars[1] == 23 && this.gameVars[15] == 14)) this.ghosts[b][6] += this.gameVars[6] & 1; 
      if(this.ghosts[b][8] != 0 && !blocked) { 
       // directionTable rows 7 and 8 give the x and y step for each direction, shifted left by
       // frameIndex.
       this.ghosts[b][0] += this.directionTable[7][this.ghosts[b][5]] << this.frameIndex;
       this.ghosts[b][1] += this.directionTable[8][this.ghosts[b][5]] << this.frameIndex;
       // keep player-steered ghosts centred on the lane
       if(!d) if(this.ghosts[b][14] == 0) {
        // Snap the cross axis to the cell centre: y of 45 has 45 & 7 = 5, so it becomes 44.
        if((this.ghosts[b][5] & 1) == 0) this.ghosts[b][1] -= (this.ghosts[b][1] & 7) - 4;
        else this.ghosts[b][0] -= (this.ghosts[b][0] & 7) - 4;     
       }
      }                    
      // horizontal wrap-around through the side tunnel
      if(this.ghosts[b][0] - 8 >= ((mazeWidth + 2) << 3)) this.ghosts[b][0] -= (mazeWidth + 2) << 3;
      if(this.ghosts[b][0] - 8 < 0) this.ghosts[b][0] += (mazeWidth + 2) << 3;
      // Past the right edge, index 2 holds x shifted one span left; otherwise it equals index 0.
      if(this.ghosts[b][0] - 8 > (mazeWidth << 3)) this.ghosts[b][2] = this.ghosts[b][0] - ((mazeWidth + 2) << 3);
      else this.ghosts[b][2] = this.ghosts[b][0];
      if(!d) {
       if((bonusState == 1) || (bonusState == 2)) {
        // A pickup needs the ghost within 2 pixels of the bonus on both axes and not in mode 3.
        if(Math.abs(this.ghosts[b][0] - this.bonus[1]) < 3 && Math.abs(this.ghosts[b][1] - this.bonus[2]) < 3) if(this.ghosts[b][7] != 3) {
         bonusState = 3;
         this.gameVars[24] = 600 * 5;
         this.gameVars[88] = 1;
         int playerIndex = this.playerIndexOf(b);
         this.writeBits(this.readBits(this.scores[playerIndex], 6, 3) + (10 * this.levelParams[5]), this.scores[playerIndex], 6, 3); 
         this.gameVars[0] = 2;
         // A positive index 15 selects speed column 3 and adds 2 to the speed in mode 2.
         this.ghosts[b][15] = 400 * 30; 
		 this.sound.play(1, true);
        }
       }
      }
     }
     }
    }      
   }
  }      
      
  private void resetRound() {
    System.gc();
    this.gameVars[24] = 0;
    this.gameVars[88] = 0;
    bonusState = 0;
    this.bonus[1] = 0;
    this.bonus[2] = 0;
    this.gameVars[33] = 0;
    this.gameVars[16] = (this.mapPoints[4][0] << 3) + 4 + 4;
    this.gameVars[17] = (this.mapPoints[4][1] << 3) + 4;
    this.gameVars[22] = this.gameVars[16];
    this.gameVars[18] = this.gameVars[22];
    this.gameVars[19] = this.gameVars[17];
    this.gameVars[20] = 1 + 1;
    this.gameVars[21] = 0;
    this.gameVars[43] = 0;
    this.gameVars[29] = 0;
    this.gameVars[36] = 0;
    this.gameVars[63] = 0;
    this.gameVars[30] = 1;
  }
      
  
  // returns true when the ghost cannot move on in its current direction
  private boolean applyRequestedDirection(int a) {
		boolean b = false;
    int[] cushionRandomDirBinaryInfo = this.ghosts[a];
    int c = 0;
    c = this.requestedDirections[a];
    // A negative request means none, so the ghost is never reported blocked.
    if(c >= 0) {
			// Neighbour values below 3 count as open, and only then does the request replace the
			// heading.
			int e = this.neighborFlags(cushionRandomDirBinaryInfo[0], cushionRandomDirBinaryInfo[1], c) & 15;
			if(e < 3) cushionRandomDirBinaryInfo[5] = c;
				
			if(c != cushionRandomDirBinaryInfo[5]) e = this.neighborFlags(cushionRandomDirBinaryInfo[0], cushionRandomDirBinaryInfo[1], cushionRandomDirBinaryInfo[5]) & 15;
			if(e >= 3) b = true;
    }
    return b;
  }
}
