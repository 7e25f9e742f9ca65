/*
 * Concatenates text, integer, text, integer, text into a new builder, e.g. ("id ", 3, " of ", 5,
 * "") gives "id 3 of 5".
 */
package camera;

public abstract class MessageBuilder {
    public static StringBuilder buildMessage(
            String s1,
            int i1,
            String s2,
            int i2,
            String s3
    ) {
        return new StringBuilder(s1)
                .append(i1)                // 1st input here
                .append(s2)
                .append(i2)               // 2nd input here
                .append(s3);
    }
}
