package hu.weltarex.textlibapp;

/**
 * An error whose text is a string resource.
 */
public class ExceptionText extends Exception {
    private final int id;

    public ExceptionText(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
