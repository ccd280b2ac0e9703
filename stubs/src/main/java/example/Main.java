// The example: it does the game's part and no more. A real GLFW window of 1280x720 at GUI scale 2
// (a 640x360 GUI) with its GL context current on this thread; the entrypoints that fabric.mod.json
// names (client, then Mod Menu's config screen factory, given the mod list as parent); then the
// loop: input events, tick() 20 times a second, a left click to the widget under the cursor, typed
// characters and keys to the screen, the wheel to mouseScrolled, and F2 saves a PNG of the screen,
// drawn with Java2D, in screenshots/. It ends when the mod list is closed (ESC) or the window is.
// Nothing is drawn in the window itself.
package example;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.imageio.ImageIO;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.Window;
import com.terraformersmc.modmenu.api.ModMenuApi;

import net.fabricmc.api.ClientModInitializer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import static org.lwjgl.glfw.GLFW.*;
import static org.lwjgl.system.MemoryUtil.NULL;

public class Main {
    public static final int WIDTH = 1280, HEIGHT = 720, GUI_SCALE = 2;
    private static final long TICK_NANOS = 50_000_000L;
    private static long nextTick = System.nanoTime();

    public static void main(String[] args) throws Exception {
        Minecraft mc = start();
        openModConfig(mc);
        long window = mc.getWindow().handle();
        while (mc.screen != null && !glfwWindowShouldClose(window)) step(mc);
        glfwTerminate();
    }

    /** Opens the window and runs the client entrypoints. */
    public static Minecraft start() throws Exception {
        glfwSetErrorCallback((code, description) -> System.err.println("GLFW error " + code));
        if (!glfwInit()) throw new IllegalStateException("GLFW could not start: is there a display?");
        long window = glfwCreateWindow(WIDTH, HEIGHT, "Minecraft", NULL, NULL);
        if (window == NULL) throw new IllegalStateException("GLFW could not open a window");
        glfwMakeContextCurrent(window);
        Minecraft mc = new Minecraft(new Window(window, GUI_SCALE), WIDTH / GUI_SCALE, HEIGHT / GUI_SCALE);
        listen(mc, window);
        for (JsonElement e : entrypoints().getAsJsonArray("client"))
            ((ClientModInitializer) create(e)).onInitializeClient();
        return mc;
    }

    /** Opens the mod list, then the mod's config screen from Mod Menu's factory; returns the list. */
    public static Screen openModConfig(Minecraft mc) throws Exception {
        Screen mods = new Screen(Component.literal("Mods")) {};
        mc.setScreen(mods);
        for (JsonElement e : entrypoints().getAsJsonArray("modmenu"))
            mc.setScreen(((ModMenuApi) create(e)).getModConfigScreenFactory().create(mods));
        return mods;
    }

    /** One pass of the loop: wait briefly for input, then run the ticks that are due. */
    public static void step(Minecraft mc) {
        glfwWaitEventsTimeout(0.01);
        for (long now = System.nanoTime(); now >= nextTick; nextTick += TICK_NANOS)
            if (mc.screen != null) mc.screen.tick();
    }

    private static void listen(Minecraft mc, long window) {
        glfwSetMouseButtonCallback(window, (w, button, action, mods) -> {
            if (button != GLFW_MOUSE_BUTTON_LEFT || action != GLFW_PRESS || mc.screen == null) return;
            double[] at = cursor(w);
            mc.screen.mouseClicked(at[0], at[1], 0);
        });
        glfwSetScrollCallback(window, (w, dx, dy) -> {
            if (mc.screen == null) return;
            double[] at = cursor(w);
            mc.screen.mouseScrolled(at[0], at[1], dx, dy);
        });
        glfwSetCharCallback(window, (w, codePoint) -> {
            for (char c : Character.toChars(codePoint)) if (mc.screen != null) mc.screen.charTyped(c);
        });
        glfwSetKeyCallback(window, (w, key, scancode, action, mods) -> {
            if (action == GLFW_RELEASE || mc.screen == null) return;
            if (key == GLFW_KEY_F2) screenshot(mc);
            else mc.screen.keyPressed(key);
        });
    }

    /** The cursor in GUI coordinates. */
    private static double[] cursor(long window) {
        double[] x = new double[1], y = new double[1];
        glfwGetCursorPos(window, x, y);
        return new double[] {x[0] / GUI_SCALE, y[0] / GUI_SCALE};
    }

    /** Draws the open screen with Java2D and saves it as a PNG in screenshots/. */
    public static File screenshot(Minecraft mc) {
        BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.scale(GUI_SCALE, GUI_SCALE);
        double[] at = cursor(mc.getWindow().handle());
        mc.screen.extractRenderState(new GuiGraphicsExtractor(g), (int) at[0], (int) at[1], 0f);
        g.dispose();
        File file = new File("screenshots", new SimpleDateFormat("yyyy-MM-dd_HH.mm.ss.SSS").format(new Date()) + ".png");
        try {
            file.getParentFile().mkdirs();
            ImageIO.write(image, "png", file);
            System.out.println("Saved screenshot as " + file);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return file;
    }

    private static JsonObject entrypoints() throws Exception {
        try (var in = new InputStreamReader(Main.class.getResourceAsStream("/fabric.mod.json"), "UTF-8")) {
            return JsonParser.parseReader(in).getAsJsonObject().getAsJsonObject("entrypoints");
        }
    }

    private static Object create(JsonElement className) throws Exception {
        return Class.forName(className.getAsString()).getDeclaredConstructor().newInstance();
    }
}
