/*
 * Drives a Panorama applet against a generated PNG whose colours encode each pixel's own column
 * and row, and reads back what paint() draws. picture() and page() write the image and an HTML
 * page into a fresh folder. attach() or AppletHost.open() builds the applet from that page.
 * paint() renders it on the event thread into an image of its size, and column() decodes a pixel
 * back into a picture column. mouse(), click() and drag() feed it events, and turned() measures
 * how far the view moves over time.
 */
import static java.awt.event.MouseEvent.MOUSE_DRAGGED;
import static java.awt.event.MouseEvent.MOUSE_MOVED;
import static java.awt.event.MouseEvent.MOUSE_PRESSED;
import static java.awt.event.MouseEvent.MOUSE_RELEASED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import javax.imageio.ImageIO;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// Runs under a display (xvfb-run -a): the applet is shown in a Frame, through the stand-in host of stubs/
// or through the calls a browser makes, and its paint() is read back from an image of its size.
public class PanoramaTest {
  // Picture column x has red x % 256 and green 40 * (x / 256); row y has blue y / 2.
  private static final int WIDTH = 1600, HEIGHT = 400;
  /**
   * Tooltip background searched for by highlighted(); the picture's green is at most 40 * 6 = 240,
   * so no picture pixel can equal its 255 green.
   */
  private static final int HIGHLIGHT = new Color(255, 255, 225).getRGB();

  /**
   * Picture, page and linked names such as rect.html share this per-test folder, so the page's
   * relative names resolve side by side.
   */
  @Rule public TemporaryFolder folder = new TemporaryFolder();

  /**
   * Disposes every frame left by attach, open or the embed test, so no window outlives its test.
   */
  @After public void closeWindows() {
    for (Frame frame : Frame.getFrames())
      frame.dispose();
  }

  private File picture() throws Exception {
    BufferedImage picture = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
    // Example: column 800 gets red 800 % 256 = 32 and green 40 * 3 = 120; row 399 gets blue 199.
    for (int x = 0; x < WIDTH; x++)
      for (int y = 0; y < HEIGHT; y++)
        picture.setRGB(x, y, new Color(x % 256, 40 * (x / 256), y / 2).getRGB());
    File file = new File(folder.getRoot(), "picture.png");
    ImageIO.write(picture, "png", file);
    return file;
  }

  /**
   * Rewrites the picture each call; params go inside the APPLET tag after the image PARAM, maps
   * after its close.
   */
  private String page(String params, String maps) throws Exception {
    picture();
    File page = new File(folder.getRoot(), "page.html");
    Files.writeString(page.toPath(), "<APPLET CODE=\"Panorama.class\" WIDTH=\"300\" HEIGHT=\"200\">\n"
        + "<PARAM NAME=\"image\" VALUE=\"picture.png\">\n" + params + "</APPLET>\n" + maps);
    return page.getPath();
  }

  private static String param(String name, String value) {
    return "<PARAM NAME=\"" + name + "\" VALUE=\"" + value + "\">\n";
  }

  // The calls a browser makes, but for start(): only the test's own paint() calls move the view.
  private Panorama attach(String page) throws Exception {
    // The host's constructor parses the PARAMs, sets the stub and sizes the applet to 300 x 200;
    // addNotify makes the frame displayable without showing it.
    Panorama panorama = (Panorama) new AppletHost(page).applet;
    Frame frame = new Frame();
    frame.add(panorama);
    frame.addNotify();
    panorama.init();
    return panorama;
  }

  private static Panorama started(Panorama panorama) throws Exception {
    // Waits at most 100 * 50 ms = 5 s for the running applet to move its offset off 0, and returns
    // either way.
    for (int i = 0; i < 100 && panorama.getOffsetX() == 0; i++)
      Thread.sleep(50);
    return panorama;
  }

  private static BufferedImage paint(Panorama panorama) throws Exception {
    BufferedImage image = new BufferedImage(panorama.getWidth(), panorama.getHeight(), BufferedImage.TYPE_INT_RGB);
    // invokeAndWait runs paint on the event thread and blocks, so events sent earlier the same way
    // are handled first.
    EventQueue.invokeAndWait(() -> panorama.paint(image.getGraphics()));
    return image;
  }

  private static int[] pixels(BufferedImage image) {
    return image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
  }

  /**
   * Inverts the picture's encoding: red 32 and green 120 give 32 + 256 * 3 = 800; dividing green
   * by 40 absorbs small scaling drift.
   */
  private static int column(int rgb) {
    return (rgb >> 16 & 255) + 256 * ((rgb >> 8 & 255) / 40);
  }

  private static void mouse(Panorama panorama, int id, int x, int y) throws Exception {
    // Only drags carry the button-1 down mask; moves report no button, the rest button 1, all with
    // a click count of 1.
    EventQueue.invokeAndWait(() -> panorama.dispatchEvent(new MouseEvent(panorama, id, System.currentTimeMillis(),
        id == MOUSE_DRAGGED ? MouseEvent.BUTTON1_DOWN_MASK : 0, x, y, 1, false, id == MOUSE_MOVED ? 0 : 1)));
  }

  private static void click(Panorama panorama, int x, int y) throws Exception {
    mouse(panorama, MOUSE_PRESSED, x, y);
    mouse(panorama, MOUSE_RELEASED, x, y);
  }

  /**
   * Presses at the view's centre and drags without releasing, so the offset keeps changing on each
   * later paint.
   */
  private static void drag(Panorama panorama, int dx, int dy) throws Exception {
    mouse(panorama, MOUSE_PRESSED, 150, 100);
    mouse(panorama, MOUSE_DRAGGED, 150 + dx, 100 + dy);
  }

  /**
   * The first sleep lets a just-made change take hold; the sign of the change over the next 500 ms
   * gives the direction, and 0 means stopped.
   */
  private static int turned(Panorama panorama) throws Exception {
    Thread.sleep(200);
    int before = panorama.getOffsetX();
    Thread.sleep(500);
    return panorama.getOffsetX() - before;
  }

  @Test public void showsTheLoadingTextThenTheCentredViewOnACylinderOfDegrees() throws Exception {
    Panorama panorama = attach(page(param("degrees", "120"), ""));
    BufferedImage loading = paint(panorama);
    // Bounding columns of every pixel not in the light grey background, which is taken to be the
    // loading text.
    int left = 300, right = -1;
    for (int x = 0; x < 300; x++)
      for (int y = 0; y < 200; y++)
        if (loading.getRGB(x, y) != Color.lightGray.getRGB()) {
          left = Math.min(left, x);
          right = Math.max(right, x);
        }
    assertTrue("the loading text is drawn", right - left > 100);
    assertEquals("the loading text is centred", 300, left + right, 4);

    // The second paint shows the view, centred on column 1600 / 2 = 800.
    BufferedImage view = paint(panorama);
    assertEquals(WIDTH / 2, panorama.getOffsetX());
    assertEquals(WIDTH / 2, column(view.getRGB(150, 100)), 1);
    // Radius = 1600 / (2pi/3) = 763.9; view x 0 lies 150 left of centre, atan(-0.1964) * 763.9 =
    // -148.1, truncated to -148, so column 652.
    double radius = WIDTH / (120 / 180.0 * Math.PI);
    assertEquals(WIDTH / 2 + (int) (radius * Math.atan(-150 / radius)), column(view.getRGB(0, 100)));
  }

  @Test public void aDragPansWrapsAtTheSeamAndDropsAStepPastTheEdge() throws Exception {
    Panorama panorama = attach(page("", ""));
    paint(panorama);
    BufferedImage centred = paint(panorama);

    drag(panorama, 0, 360); // 360 * 1600 / 4800 = 120 rows down, past the bottom edge
    paint(panorama);
    // The 120-row step would leave the picture, so it is dropped and the frame matches the centred
    // one.
    assertArrayEquals(pixels(centred), pixels(paint(panorama)));
    drag(panorama, 0, 30);
    paint(panorama);
    // A 30-pixel drag moves 10 rows: centre row 210 has blue 105.
    assertEquals((HEIGHT / 2 + 10) / 2, paint(panorama).getRGB(150, 100) & 255, 1);

    drag(panorama, -30, 0); // 10 columns a frame
    paint(panorama);
    assertEquals(WIDTH / 2 - 10, panorama.getOffsetX());
    for (int i = 0; i < 80; i++)
      paint(panorama);
    // 80 more steps of -10 from 790 reach -10, which wraps to 1590.
    assertEquals(WIDTH - 10, panorama.getOffsetX());

    mouse(panorama, MOUSE_RELEASED, -20, 100); // outside the applet
    // The release, though outside the applet, must end the drag, or the next paint would move the
    // view 10 columns off centre.
    panorama.centerView();
    assertArrayEquals(pixels(centred), pixels(paint(panorama)));
  }

  @Test public void autorotateTurnsAClickStopsAndRestartsItAndSetAutoRotateSteersIt() throws Exception {
    // open() also calls start(), so autorotation runs before any paint from the test.
    Panorama panorama = started((Panorama) AppletHost.open(page(param("autorotate", "3"), "")));
    assertTrue(turned(panorama) > 0);
    click(panorama, 290, 190);
    assertEquals(0, turned(panorama));
    click(panorama, 290, 190);
    assertTrue(turned(panorama) > 0);
    panorama.setAutoRotate(-3);
    assertTrue(turned(panorama) < 0);
    panorama.setAutoRotate(0);
    assertEquals(0, turned(panorama));
  }

  @Test public void hotSpotsOfTheNamedMapShowTheirTooltipAndOpenTheirLink() throws Exception {
    // The map param "spots" must pick MAP "Spots" regardless of case and ignore "other"; ten
    // NOHREF areas come before the real ones.
    String page = page(param("map", "spots"), "<MAP NAME=\"other\">\n"
        + "<AREA SHAPE=\"RECT\" COORDS=\"0,0,1600,400\" HREF=\"other.html\" ALT=\"other\">\n</MAP>\n"
        + "<MAP NAME=\"Spots\">\n" + "<AREA NOHREF>\n".repeat(10) + "<AREA SHAPE=\"DEFAULT\" HREF=\"default.html\" ALT=\"default\">\n"
        + "<AREA SHAPE=\"RECT\" COORDS=\"700,180,740,220\" HREF=\"rect.html\" ALT=\"A rectangle with a tip too long for one line\">\n"
        + "<AREA SHAPE=\"CIRCLE\" COORDS=\"800,200,15\" HREF=\"circle.html\" ALT=\"circle\">\n"
        + "<AREA SHAPE=\"POLY\" COORDS=\"860,170,900,170,880,230\" HREF=\"polygon.html\" ALT=\"polygon\">\n"
        + "<AREA SHAPE=\"RECT\" COORDS=\"780,250,820,290\" HREF=\"bad://x\" ALT=\"bad\">\n</MAP>\n");
    Panorama panorama = started((Panorama) AppletHost.open(page));

    // View points over picture points (723,200) in the RECT, (800,200) in the CIRCLE, (877,200) in the POLYGON.
    for (int x : new int[] {70, 150, 230}) {
      mouse(panorama, MOUSE_MOVED, x, 100);
      assertNotNull("tooltip at " + x, highlighted(paint(panorama)));
    }
    mouse(panorama, MOUSE_MOVED, 70, 100);
    int[] box = highlighted(paint(panorama));
    // The tip starts near x 20 and wraps at two thirds of the 300 width, so its right edge stays
    // under 232 and it spans over 20 rows.
    assertTrue("wrapped to two thirds of the width", box[1] < 20 + 200 + 12 && box[3] - box[2] > 20);
    mouse(panorama, MOUSE_MOVED, 150, 30); // (800,130): only the other MAP and the DEFAULT area hold it
    assertNull(highlighted(paint(panorama)));

    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    System.setOut(new PrintStream(printed, true));
    try {
      // Only the DEFAULT area holds this point, and clicking it prints nothing.
      click(panorama, 150, 30);
      assertEquals("", printed.toString());
      click(panorama, 70, 100);
      // Picture point (800,270) lies in the area with the bad URL, which is reported through
      // showStatus.
      click(panorama, 150, 170); // (800,270)
    } finally {
      System.setOut(out);
    }
    // rect.html resolves against the page's folder and opens with target _self.
    assertEquals(new File(folder.getRoot(), "rect.html").toURI().toURL() + " _self\nBad URL: bad://x\n",
        printed.toString().replace(System.lineSeparator(), "\n"));
    assertEquals("with no autorotate a click does not turn it", 0, turned(panorama));
  }

  // The bounds {left, right, top, bottom} of the tooltip's highlight, or null.
  private static int[] highlighted(BufferedImage image) {
    // Columns are scanned left to right, so the first hit's x is already the leftmost and box[0]
    // never needs a minimum.
    int[] box = null;
    for (int x = 0; x < image.getWidth(); x++)
      for (int y = 0; y < image.getHeight(); y++)
        if (image.getRGB(x, y) == HIGHLIGHT) {
          if (box == null)
            box = new int[] {x, x, y, y};
          box[1] = Math.max(box[1], x);
          box[2] = Math.min(box[2], y);
          box[3] = Math.max(box[3], y);
        }
    return box;
  }

  @Test public void embedsAsAComponentOfTheGivenSize() throws Exception {
    // This constructor takes the degrees, image and size directly, with no page or stub.
    Panorama panorama = new Panorama(360, Toolkit.getDefaultToolkit().createImage(picture().getPath()), 400, 250);
    Frame frame = new Frame();
    frame.add(panorama);
    frame.pack();
    frame.setVisible(true);
    panorama.start();
    started(panorama);
    assertEquals(new Dimension(400, 250), panorama.getSize());
    // The centre of the 400 x 250 view shows column 800.
    assertEquals(WIDTH / 2, column(paint(panorama).getRGB(200, 125)), 1);

    // As tall as the picture, under a runtime whose version has no minor part and under a 1.0 one
    // (which draws by copying areas), the view still shows the picture's centre column to its last row.
    String version = System.getProperty("java.version");
    try {
      for (String runtime : new String[] {"17", "1.0.2"}) {
        System.setProperty("java.version", runtime);
        // Built after the property is set, so each construction sees that version; HEIGHT 400
        // makes the view as tall as the picture.
        Panorama asTall = new Panorama(360, Toolkit.getDefaultToolkit().createImage(picture().getPath()), 300, HEIGHT);
        Frame holder = new Frame();
        holder.add(asTall);
        holder.addNotify();
        paint(asTall);
        int rgb = paint(asTall).getRGB(150, HEIGHT - 1);
        assertEquals(runtime, WIDTH / 2, column(rgb), 1);
        // Bottom row 399 has blue 199.
        assertEquals(runtime, (HEIGHT - 1) / 2, rgb & 255, 1);
      }
    } finally {
      // Restores the real version so later tests are unaffected.
      System.setProperty("java.version", version);
    }
  }
}
