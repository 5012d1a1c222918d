/*
 * Small string builders: append an int and a suffix to a builder, or join two strings.
 */
package unnamed;

public final class StringHelper {
    public static String appendAndBuild(StringBuilder sb, int value, String suffix) {
        return sb.append(value).append(suffix).toString();
    }

    public static String concat(String a, String b) {
        return a + b;
    }
}
