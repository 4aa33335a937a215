/**
 * Runnable that passes its stored payload to the owner's applyMessage when run, discarding any
 * Throwable that call throws.
 */
public final class BackgroundCall implements Runnable {
  private final LocaleSource owner;
  private String payload;



  public BackgroundCall(LocaleSource owner, String payload) {
    this.owner = owner;
    this.payload = payload;
  }



  public final void run() {
    try {
      owner.applyMessage(payload);
    }
    catch (Throwable t) {
    }
  }

}
