// Stand-in for a browser's applet host, which JDK 17 no longer ships: it reads a page's APPLET tag and
// PARAMs, creates the applet, sizes it to WIDTH x HEIGHT, hands it this stub and context, puts it in a
// Frame and calls init() and start(); closing the window calls stop() and ends. Where a browser would
// open a page, showDocument prints the URL and the target; showStatus prints its message.
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppletHost implements AppletStub, AppletContext {
  final Applet applet;
  private final URL page;
  private final URL codeBase;
  private final Map<String, String> parameters = new HashMap<>();

  AppletHost(String path) throws Exception {
    File file = new File(path).getAbsoluteFile();
    page = file.toURI().toURL();
    codeBase = file.getParentFile().toURI().toURL();
    Matcher tag = Pattern.compile("<APPLET([^>]*)>(.*?)</APPLET>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL)
        .matcher(Files.readString(file.toPath()));
    if (!tag.find())
      throw new IllegalArgumentException("No APPLET tag in " + path);

    Matcher param = Pattern.compile("<PARAM([^>]*)>", Pattern.CASE_INSENSITIVE).matcher(tag.group(2));
    while (param.find())
      parameters.put(attribute(param.group(1), "NAME").toLowerCase(), attribute(param.group(1), "VALUE"));

    String code = attribute(tag.group(1), "CODE").replaceFirst("\\.class$", "");
    applet = (Applet) Class.forName(code).getDeclaredConstructor().newInstance();
    applet.setStub(this);
    applet.setSize(Integer.parseInt(attribute(tag.group(1), "WIDTH")), Integer.parseInt(attribute(tag.group(1), "HEIGHT")));
  }

  private static String attribute(String attributes, String name) {
    Matcher value = Pattern.compile("\\b" + name + "\\s*=\\s*\"([^\"]*)\"", Pattern.CASE_INSENSITIVE).matcher(attributes);
    return value.find() ? value.group(1) : null;
  }

  static Applet open(String path) throws Exception {
    Applet applet = new AppletHost(path).applet;
    Frame frame = new Frame(path);
    frame.add(applet);
    frame.addNotify();
    Insets insets = frame.getInsets();
    frame.setSize(applet.getWidth() + insets.left + insets.right, applet.getHeight() + insets.top + insets.bottom);
    frame.addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        applet.stop();
        System.exit(0);
      }
    });
    applet.init();
    frame.setVisible(true);
    applet.start();
    return applet;
  }

  public static void main(String[] args) throws Exception {
    open(args[0]);
  }

  public boolean isActive() {
    return true;
  }

  public URL getDocumentBase() {
    return page;
  }

  public URL getCodeBase() {
    return codeBase;
  }

  public String getParameter(String name) {
    return parameters.get(name.toLowerCase());
  }

  public AppletContext getAppletContext() {
    return this;
  }

  /**
   * Ignores the request, whereas a browser would resize the applet's area.
   */
  public void appletResize(int width, int height) {
  }

  public Image getImage(URL url) {
    return Toolkit.getDefaultToolkit().getImage(url);
  }

  public void showDocument(URL url, String target) {
    System.out.println(url + " " + target);
  }

  public void showStatus(String status) {
    System.out.println(status);
  }

  public AudioClip getAudioClip(URL url) {
    return null;
  }

  public Applet getApplet(String name) {
    return null;
  }

  /**
   * Returns null, whereas a browser's context lists the page's applets, at least this one.
   */
  public Enumeration<Applet> getApplets() {
    return null;
  }

  /**
   * Does nothing, whereas a browser would open the URL in place of the page.
   */
  public void showDocument(URL url) {
  }

  public void setStream(String key, InputStream stream) {
  }

  public InputStream getStream(String key) {
    return null;
  }

  public Iterator<String> getStreamKeys() {
    return null;
  }
}
