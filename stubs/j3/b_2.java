// Stand-in for the Kotlin standard library (not served here under these names), in plain JDK code.
package j3;

/**
 * A marker interface.
 */
public interface b_2 {
}
