package app.client.support;

public abstract class SizeMapper {
    /**
     * Maps the values 1 to 4 onto the bit flags 1, 2, 4 and 8.
     */
    public static int mapFlagValue(int val) {
        // Any value other than 1 to 4 throws a NullPointerException.
        switch (val) {
            case 1:
                return 1;
            case 2:
                return 2;
            case 3:
                return 4;
            case 4:
                return 8;
            default:
                throw null;
        }
    }
}
