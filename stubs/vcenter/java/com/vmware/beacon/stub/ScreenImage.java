/*
 * Part of the vCenter stand-in (see VCenterStub): draws the /screen image of a VM from its
 * current state (power state, name, guest OS, address, time) as a PNG with the JDK's ImageIO.
 */
package com.vmware.beacon.stub;

import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.w3c.dom.Element;

final class ScreenImage {
    private ScreenImage() {
    }

    /**
     * The picture is drawn here from the VM's inventory properties, unlike vCenter's /screen,
     * which returns a capture of the guest's actual console, so the text and layout never change
     * with what runs inside the guest.
     */
    static byte[] render(Inventory inv, Element vm) throws IOException {
        int w = 640, h = 480;
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        String power = String.valueOf(inv.str(vm, "runtime.powerState"));
        String name = inv.name(vm);
        String guest = String.valueOf(inv.str(vm, "summary.config.guestFullName"));
        String ip = inv.str(vm, "guest.ipAddress");
        boolean windows = String.valueOf(inv.str(vm, "summary.config.guestId")).startsWith("win");
        try {
            if ("poweredOn".equals(power)) {
                Color top = windows ? new Color(0, 90, 170) : new Color(48, 10, 36);
                Color bottom = windows ? new Color(0, 40, 90) : new Color(120, 40, 80);
                g.setPaint(new GradientPaint(0, 0, top, 0, h, bottom));
                g.fillRect(0, 0, w, h);
                // a task bar and a console window with the guest's details
                g.setColor(new Color(20, 20, 20, 220));
                g.fillRect(0, h - 32, w, 32);
                g.setColor(new Color(10, 10, 10));
                g.fillRect(60, 80, w - 120, 240);
                g.setColor(new Color(190, 190, 190));
                g.fillRect(60, 80, w - 120, 22);
                g.setColor(Color.BLACK);
                g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 13));
                g.drawString(name + " - console", 70, 96);
                g.setColor(new Color(110, 230, 110));
                g.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 15));
                int y = 130;
                String host = String.valueOf(inv.str(vm, "guest.hostName"));
                String[] lines = {
                    guest,
                    "host name : " + host,
                    "address   : " + (ip == null ? "(none)" : ip),
                    "CPUs      : " + inv.num(vm, "config.hardware.numCPU", 1) + "   memory: "
                            + inv.num(vm, "config.hardware.memoryMB", 0) + " MB",
                    "tools     : " + inv.str(vm, "guest.toolsStatus"),
                    "booted    : " + String.valueOf(inv.str(vm, "runtime.bootTime")),
                    "",
                    host + " login: _"
                };
                for (String line : lines) {
                    g.drawString(line, 76, y);
                    y += 22;
                }
                g.setColor(Color.WHITE);
                g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 13));
                g.drawString(Inventory.now().substring(11, 19) + " UTC", w - 110, h - 11);
            } else {
                g.setColor("suspended".equals(power) ? new Color(60, 60, 60) : Color.BLACK);
                g.fillRect(0, 0, w, h);
                g.setColor(new Color(200, 200, 200));
                g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 22));
                g.drawString(name, 40, h / 2 - 20);
                g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 18));
                g.drawString("suspended".equals(power) ? "Suspended" : "Powered off", 40, h / 2 + 14);
            }
        } catch (RuntimeException | Error noFonts) {
            // without fonts the picture keeps its colours only
        } finally {
            g.dispose();
        }
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        ImageIO.write(img, "png", os);
        return os.toByteArray();
    }
}
