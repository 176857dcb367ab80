/*
 * Declares an empty public class with no fields or methods.
 */
package pl.com.jaldetra.dendroskop;

public class AngleManager {
}
