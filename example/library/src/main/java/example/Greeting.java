/*
 * Prefixes a given name with a fixed salutation to build a greeting.
 */
package example;

public class Greeting {
    public static String of(String name) {
        // String concatenation turns a null name into "Hello, null" rather than failing.
        return "Hello, " + name;
    }
}
