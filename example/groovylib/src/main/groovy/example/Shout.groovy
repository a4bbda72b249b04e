/*
 * Gives back the given text in upper case.
 */
package example

class Shout {
    static String of(String text) { text.toUpperCase() }
}
