// Stand-in for the game itself (Fabric Loader's start and the Minecraft client's window), for running the mod
// outside the game. Not part of the mod.
package host;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.itemgroup.v1.FabricItemGroupEntries;
import net.fabricmc.fabric.api.itemgroup.v1.ItemGroupEvents;
import net.minecraft.class_1041;
import net.minecraft.class_1268;
import net.minecraft.class_1657;
import net.minecraft.class_1761;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3965;
import net.minecraft.class_437;
import net.minecraft.class_5321;
import net.minecraft.class_7706;
import net.minecraft.class_7923;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the entrypoints in fabric.mod.json, logs the creative tabs, has a player on a client world use the
 * block (or the item given as argument), then shows the client's screen in a 1280x800 window and feeds it
 * the mouse in GUI units, keys as GLFW codes, typed characters and resizes. Everything runs on the Swing
 * event thread, as the game runs everything on its render thread.
 * Run: mvn compile exec:java [-Dexec.args=excelcomputer:excel_on_a_stick]
 */
public final class HostExample extends MouseAdapter implements KeyListener {
    private static final Logger LOGGER = LoggerFactory.getLogger("HostExample");

    private final class_310 client = class_310.method_1551();
    private final class_1937 world = new class_1937(true);
    private final class_1657 player = new class_1657();
    private final class_2960 usedId;
    private final JComponent canvas = new JComponent() {
        @Override
        protected void paintComponent(Graphics g) {
            paintFrame(g);
        }
    };
    private BufferedImage image;
    /** The pointer in GUI units, and the mouse button last pressed (GLFW numbering). */
    private double mouseX;
    private double mouseY;
    private int heldButton;

    private HostExample(class_2960 usedId) {
        this.usedId = usedId;
    }

    public static void main(String[] args) {
        String[] id = (args.length > 0 ? args[0] : "excelcomputer:excel_computer").split(":", 2);
        class_2960 usedId = id.length == 1 ? class_2960.method_60655("minecraft", id[0]) : class_2960.method_60655(id[0], id[1]);
        SwingUtilities.invokeLater(() -> new HostExample(usedId).start());
    }

    private void start() {
        try {
            runEntrypoints();
        } catch (IOException | ReflectiveOperationException exception) {
            throw new IllegalStateException("Could not start the mod", exception);
        }
        for (class_5321<class_1761> tab : List.of(class_7706.field_40197, class_7706.field_41060)) {
            FabricItemGroupEntries entries = new FabricItemGroupEntries();
            ItemGroupEvents.modifyEntriesEvent(tab).invoker().modifyEntries(entries);
            LOGGER.info("Creative tab {} received {}", tab.value(),
                    entries.getItems().stream().map(class_7923.field_41178::getId).toList());
        }
        this.client.field_1697 = new File("run");
        this.client.field_1697.mkdirs();

        JFrame frame = new JFrame("Excel Computer");
        this.canvas.setPreferredSize(new Dimension(1280, 800));
        this.canvas.setFocusable(true);
        // Tab is a key for the screen, not for moving Swing's focus.
        this.canvas.setFocusTraversalKeysEnabled(false);
        this.canvas.addMouseListener(this);
        this.canvas.addMouseMotionListener(this);
        this.canvas.addMouseWheelListener(this);
        this.canvas.addKeyListener(this);
        this.canvas.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent event) {
                resize(event.getComponent().getWidth(), event.getComponent().getHeight());
            }
        });
        frame.add(this.canvas);
        frame.pack();
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setLocationRelativeTo(null);
        resize(1280, 800);
        frame.setVisible(true);
        this.canvas.requestFocusInWindow();

        use();
        // The game ticks the open screen twenty times a second, but this timer only repaints, so
        // the screen is never ticked.
        new Timer(33, event -> this.canvas.repaint()).start();
    }

    /** As Fabric Loader does: every "main" entrypoint, then every "client" one. */
    public static void runEntrypoints() throws IOException, ReflectiveOperationException {
        JsonObject entrypoints;
        try (InputStream in = HostExample.class.getClassLoader().getResourceAsStream("fabric.mod.json")) {
            if (in == null) {
                throw new IOException("fabric.mod.json is not on the classpath");
            }
            entrypoints = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                    .getAsJsonObject().getAsJsonObject("entrypoints");
        }
        for (ModInitializer entrypoint : instances(entrypoints, "main", ModInitializer.class)) {
            entrypoint.onInitialize();
        }
        for (ClientModInitializer entrypoint : instances(entrypoints, "client", ClientModInitializer.class)) {
            entrypoint.onInitializeClient();
        }
    }

    /** An entrypoint is a class name, or an object with the class name as "value". */
    private static <T> List<T> instances(JsonObject entrypoints, String kind, Class<T> type)
            throws ReflectiveOperationException {
        List<T> instances = new ArrayList<>();
        if (entrypoints != null && entrypoints.has(kind)) {
            for (JsonElement entry : entrypoints.getAsJsonArray(kind)) {
                // Only a plain class name, or an object's "value", becomes an instance through its
                // no-argument constructor. Fabric Loader's default adapter also accepts
                // "Class::member" references to a static field or method, which Class.forName
                // cannot resolve here.
                String name = entry.isJsonObject() ? entry.getAsJsonObject().get("value").getAsString() : entry.getAsString();
                instances.add(type.cast(Class.forName(name).getDeclaredConstructor().newInstance()));
            }
        }
        return instances;
    }

    /** The player uses the block with an empty hand, or holds the item in the main hand and uses it. */
    private void use() {
        class_2248 block = class_7923.field_41175.get(this.usedId);
        class_1792 item = class_7923.field_41178.get(this.usedId);
        if (block != null) {
            block.getDefaultState().onUse(this.world, this.player, new class_3965(new class_2338(0, 64, 0)));
        } else if (item != null) {
            this.player.setStackInHand(class_1268.MAIN_HAND, new class_1799(item));
            item.method_7836(this.world, this.player, class_1268.MAIN_HAND);
        } else {
            throw new IllegalArgumentException("No block or item is registered as " + this.usedId);
        }
    }

    private void paintFrame(Graphics g) {
        class_1041 window = this.client.method_22683();
        int width = window.getFramebufferWidth();
        int height = window.getFramebufferHeight();
        if (width <= 0 || height <= 0) {
            return;
        }
        if (this.image == null || this.image.getWidth() != width || this.image.getHeight() != height) {
            this.image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        }
        Graphics2D graphics = this.image.createGraphics();
        graphics.clearRect(0, 0, width, height);
        graphics.scale(window.getScaleFactor(), window.getScaleFactor());
        class_332 context = new class_332(graphics);
        class_437 screen = this.client.field_1755;
        if (screen != null) {
            // The partial-tick delta is always 0 here, where the game passes the fraction of a
            // tick that has elapsed.
            screen.method_25394(context, (int) this.mouseX, (int) this.mouseY, 0.0F);
        } else {
            class_327 textRenderer = this.client.field_1772;
            String hint = "Right-click to use " + this.usedId + " again";
            context.method_25294(0, 0, window.method_4486(), window.method_4502(), 0xFF2B2B2B);
            context.method_25303(textRenderer, hint, (window.method_4486() - textRenderer.method_1727(hint)) / 2,
                    window.method_4502() / 2 - 4, 0xFFFFFFFF);
        }
        graphics.dispose();
        g.drawImage(this.image, 0, 0, null);
    }

    /** As the game does on a resize: the new framebuffer size, the GUI scale from the option, then the screen. */
    private void resize(int width, int height) {
        class_1041 window = this.client.method_22683();
        window.setFramebufferSize(width, height);
        window.method_15997(window.method_4476(this.client.field_1690.method_42474().method_41753(), this.client.method_1573()));
        if (this.client.field_1755 != null) {
            this.client.field_1755.method_25410(this.client, window.method_4486(), window.method_4502());
        }
    }

    @Override
    public void mousePressed(MouseEvent event) {
        this.canvas.requestFocusInWindow();
        movePointer(event);
        this.heldButton = switch (event.getButton()) {
            case MouseEvent.BUTTON1 -> 0;
            case MouseEvent.BUTTON3 -> 1;
            case MouseEvent.BUTTON2 -> 2;
            default -> -1;
        };
        if (this.client.field_1755 != null) {
            this.client.field_1755.method_25402(this.mouseX, this.mouseY, this.heldButton);
        } else if (this.heldButton == 1) {
            use();
        }
    }

    @Override
    public void mouseReleased(MouseEvent event) {
        movePointer(event);
        if (this.client.field_1755 != null) {
            this.client.field_1755.method_25406(this.mouseX, this.mouseY, this.heldButton);
        }
    }

    @Override
    public void mouseDragged(MouseEvent event) {
        double oldX = this.mouseX;
        double oldY = this.mouseY;
        movePointer(event);
        if (this.client.field_1755 != null) {
            this.client.field_1755.method_25403(this.mouseX, this.mouseY, this.heldButton, this.mouseX - oldX, this.mouseY - oldY);
        }
    }

    @Override
    public void mouseMoved(MouseEvent event) {
        // The game also passes pointer motion to the open screen's mouseMoved, but here the
        // position is only stored for the next render or click.
        movePointer(event);
    }

    @Override
    public void mouseWheelMoved(MouseWheelEvent event) {
        movePointer(event);
        if (this.client.field_1755 != null && event.getWheelRotation() != 0) {
            this.client.field_1755.method_25401(this.mouseX, this.mouseY, 0.0, -event.getWheelRotation());
        }
    }

    private void movePointer(MouseEvent event) {
        double scale = this.client.method_22683().getScaleFactor();
        this.mouseX = event.getX() / scale;
        this.mouseY = event.getY() / scale;
    }

    @Override
    public void keyPressed(KeyEvent event) {
        int key = glfwKey(event);
        if (key >= 0) {
            // Held keys first, so the screen's hasControlDown and hasShiftDown already see this key.
            this.client.method_22683().setKeyDown(key, true);
            if (this.client.field_1755 != null) {
                int modifiers = (event.isShiftDown() ? 1 : 0) | (event.isControlDown() ? 2 : 0) | (event.isAltDown() ? 4 : 0);
                // The scancode is always 0 and the super key never sets its modifier bit, whereas
                // GLFW passes the real scancode and 8 for super.
                this.client.field_1755.method_25404(key, 0, modifiers);
            }
        }
    }

    @Override
    public void keyReleased(KeyEvent event) {
        // Unlike the game, the release is not passed on to the screen's keyReleased, and only the
        // set of held keys changes.
        this.client.method_22683().setKeyDown(glfwKey(event), false);
    }

    @Override
    public void keyTyped(KeyEvent event) {
        char typed = event.getKeyChar();
        if (this.client.field_1755 != null && typed != KeyEvent.CHAR_UNDEFINED && !Character.isISOControl(typed)) {
            // Typed characters arrive with modifiers 0, where the game passes the current GLFW
            // modifier bits.
            this.client.field_1755.method_25400(typed, 0);
        }
    }

    /** The GLFW code of the key, or -1 for keys the mod never asks about. */
    private static int glfwKey(KeyEvent event) {
        int code = event.getKeyCode();
        boolean right = event.getKeyLocation() == KeyEvent.KEY_LOCATION_RIGHT;
        // Letters and digits have the same codes in AWT and GLFW.
        if (code >= KeyEvent.VK_A && code <= KeyEvent.VK_Z || code >= KeyEvent.VK_0 && code <= KeyEvent.VK_9) {
            return code;
        }
        if (code >= KeyEvent.VK_F1 && code <= KeyEvent.VK_F12) {
            return 290 + code - KeyEvent.VK_F1;
        }
        return switch (code) {
            case KeyEvent.VK_ESCAPE -> 256;
            case KeyEvent.VK_ENTER -> event.getKeyLocation() == KeyEvent.KEY_LOCATION_NUMPAD ? 335 : 257;
            case KeyEvent.VK_TAB -> 258;
            case KeyEvent.VK_BACK_SPACE -> 259;
            case KeyEvent.VK_DELETE -> 261;
            case KeyEvent.VK_RIGHT -> 262;
            case KeyEvent.VK_LEFT -> 263;
            case KeyEvent.VK_DOWN -> 264;
            case KeyEvent.VK_UP -> 265;
            case KeyEvent.VK_HOME -> 268;
            case KeyEvent.VK_END -> 269;
            case KeyEvent.VK_SHIFT -> right ? 344 : 340;
            case KeyEvent.VK_CONTROL -> right ? 345 : 341;
            case KeyEvent.VK_ALT -> right ? 346 : 342;
            case KeyEvent.VK_SPACE -> 32;
            // The same ASCII codes in both.
            case KeyEvent.VK_COMMA, KeyEvent.VK_MINUS, KeyEvent.VK_PERIOD, KeyEvent.VK_SLASH, KeyEvent.VK_SEMICOLON,
                    KeyEvent.VK_EQUALS, KeyEvent.VK_OPEN_BRACKET, KeyEvent.VK_BACK_SLASH, KeyEvent.VK_CLOSE_BRACKET -> code;
            case KeyEvent.VK_QUOTE -> 39;
            case KeyEvent.VK_BACK_QUOTE -> 96;
            default -> -1;
        };
    }
}
