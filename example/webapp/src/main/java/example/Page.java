/*
 * Holds one public string constant and no behaviour.
 */
package example;

public class Page {
    /**
     * This is a compile-time constant, so classes that use it copy the value in when compiled.
     */
    public static final String TITLE = "Example";
}
