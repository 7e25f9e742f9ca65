package app.flow;

/**
 * One constant, check_su_binary, holding the single name "su".
 */
public enum  RootCheckPaths {
    check_su_binary(new String[]{"su"});

    public final String[] paths;

    private RootCheckPaths(String[] paths) {
        this.paths = paths;
    }
}
