package app.client.support2;

import com.taldalio.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * Line format of the log files: local time, the Android level name, the thread id and the
 * message ("tag: text"), e.g. "2024-05-01 10:22:03.120 ERROR [12] nubo.ClientApp: Starting".
 */
public final class LogFormatter extends Formatter {
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

    @Override
    public synchronized String format(LogRecord record) {
        StringBuilder sb = new StringBuilder();
        sb.append(dateFormat.format(new Date(record.getMillis())));
        sb.append(' ').append(Log.levelToStr(record.getLevel()));
        sb.append(" [").append(record.getThreadID()).append("] ");
        sb.append(record.getMessage());
        sb.append('\n');
        Throwable thrown = record.getThrown();
        if (thrown != null) {
            StringWriter sw = new StringWriter();
            thrown.printStackTrace(new PrintWriter(sw));
            sb.append(sw);
        }
        return sb.toString();
    }
}
