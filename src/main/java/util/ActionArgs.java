package util;

/**
 * The data of a command that LocalSocketServer receives: the text the client sent after the
 * command code, handed as is to its CommandListener.
 */
public class ActionArgs {

  private final String text;

  public ActionArgs(String text) {
    this.text = text;
  }

  @Override
  public String toString() {
    return text;
  }
}
