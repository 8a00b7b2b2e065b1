/*
 * Gives the native-extension caller small file operations chosen by a numeric code: read a text
 * file, write one while creating missing folders, delete one, or fetch a fixed license file name.
 * Paths in "file:" URL form become absolute paths before use. Failures never reach the caller as
 * exceptions; they come back as null, an empty string or false.
 */
package m2.license;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class CacheIO implements FREFunction
{
    /**
     * Recurses up to the first ancestor that exists, then makes each missing folder on the way
     * back down, parents before children.
     */
    private void createDirectory(String path)
    {
        final File file = new File(path);
        if (!file.exists()) {
            createDirectory(file.getParent());
            file.mkdir();
        }
    }


    /**
     * args[0] picks the action and args[1] and args[2] carry path and content; an unlisted code,
     * or any exception while converting arguments, leaves the result null.
     */
    public FREObject call(FREContext context, FREObject[] args)
    {
        FREObject result = null;

        try {
            int what = args[0].getAsInt();
            String file = null;

            switch (what) {
                case 1:
                    file = args[1].getAsString();
                    String content = read(file);
                    result = FREObject.newObject(content);
                    break;
                case 2:
                    file = args[1].getAsString();
                    String content2 = args[2].getAsString();
                    boolean stored = write(file, content2);
                    result = FREObject.newObject(stored);
                    break;

                case 3:
                    file = args[1].getAsString();
                    unlink(file);
                    // Reports true even when nothing was deleted, because unlink does not check
                    // what delete returns.
                    result = FREObject.newObject(true);
                    break;

                case 0xff00:
                    final String name = "WayTouchMobile.license";
                    result = FREObject.newObject(name);
                    break;
            }
        } catch (Exception e) {
        }

        return result;
    }

    private String formatPath(String path)
    {
        if (path.startsWith("file:")) {
            String result = path.substring(5);
            while (result.length() > 0 && result.charAt(0) == '/') {
                result = result.substring(1);
            }
            return "/" + result;
        }
        return path;
    }

    public boolean unlink(String path)
    {
        path = formatPath(path);
        File file = new File(path);
        file.delete();
        return true;
    }

    public String read(String path)
    {
        FileInputStream f = null;
        String result = "";

        path = formatPath(path);

        try {
            File file = new File(path);
            // A missing file, or a failure while reading, returns the empty string, so callers
            // cannot tell an empty file from an absent one.
            if (file.exists()) {
                f = new FileInputStream(path);
                int size = f.available();
                byte[] buffer = new byte[size];
                f.read(buffer);
                result = new String(buffer, "UTF-8");
            }
        } catch (Exception e) {
        }

        if (f != null) {
            try {
                f.close();
            } catch (Exception e) {
            }
        }

        return result;
    }

    public boolean write(String path, String content)
    {
        FileOutputStream f = null;
        boolean result = false;

        path = formatPath(path);

        try {
            File file = new File(path);
            createDirectory(file.getParent());

            f = new FileOutputStream(path);
            f.write(content.getBytes());
            result = true;

        } catch (Exception e) {
            e.printStackTrace();
        }

        if (f != null) {
            try {
                f.close();
            } catch (Exception e) {
            }

        }

        return result;
    }
}
