// Part of the stand-in for the app's server: draws the preview PNG and writes the PDF of a
// stored cancellation document (own code, java.awt + a hand-written PDF).
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

final class DocumentRenderer {
    private static final int WIDTH = 595;
    private static final int HEIGHT = 842;
    private static final int MARGIN = 50;
    private static final Charset WIN_ANSI = Charset.forName("windows-1252");

    private DocumentRenderer() {
    }

    /** The letter as text lines: sender, recipient, date, custom field inputs, text, signature name. */
    static List<String> lines(JSONObject doc) {
        List<String> out = new ArrayList<>();
        JSONObject sender = doc.optJSONObject("sender");
        if (sender != null) {
            addIfSet(out, sender.optString("name", ""));
            addIfSet(out, sender.optString("street", ""));
            addIfSet(out, sender.optString("city_zip", ""));
        }
        out.add("");
        addIfSet(out, doc.optString("provider_name", ""));
        for (String line : doc.optString("recipient_address", "").split("\n")) addIfSet(out, line);
        if (!doc.optString("recipient_fax", "").isEmpty()) out.add("Fax: " + doc.optString("recipient_fax"));
        out.add("");
        out.add("Datum: " + doc.optString("date", ""));
        JSONArray fields = doc.optJSONArray("custom_fields");
        for (int i = 0; fields != null && i < fields.length(); i++) {
            JSONObject f = fields.optJSONObject(i);
            if (f != null && !f.optString("input", "").isEmpty()) {
                out.add(f.optString("name", f.optString("var_name", "")) + ": " + f.optString("input"));
            }
        }
        out.add("");
        for (String line : doc.optString("text", "").split("\n", -1)) out.add(line);
        out.add("");
        out.add(signatureName(doc));
        return out;
    }

    static byte[] png(JSONObject doc) throws IOException {
        BufferedImage signature = signatureImage(doc);
        Font font = new Font(Font.SANS_SERIF, Font.PLAIN, 12);
        BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
        FontMetrics fm = probe.createGraphics().getFontMetrics(font);
        List<String> wrapped = new ArrayList<>();
        for (String line : lines(doc)) wrapped.addAll(wrap(line, s -> fm.stringWidth(s) <= WIDTH - 2 * MARGIN));

        int lineHeight = fm.getHeight() + 2;
        int sigHeight = signature == null ? 0 : 60;
        int height = Math.max(HEIGHT, 2 * MARGIN + wrapped.size() * lineHeight + sigHeight);
        BufferedImage img = new BufferedImage(WIDTH, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, WIDTH, height);
        g.setColor(Color.BLACK);
        g.setFont(font);
        int y = MARGIN;
        for (int i = 0; i < wrapped.size(); i++) {
            if (i == wrapped.size() - 1 && signature != null) {
                int w = Math.min(WIDTH - 2 * MARGIN, signature.getWidth() * sigHeight / Math.max(1, signature.getHeight()));
                g.drawImage(signature, MARGIN, y, w, sigHeight, null);
                y += sigHeight;
            }
            y += lineHeight;
            g.drawString(wrapped.get(i), MARGIN, y);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** A plain A4 PDF 1.4 (Helvetica, WinAnsiEncoding), one content stream per page. */
    static byte[] pdf(JSONObject doc) {
        List<String> wrapped = new ArrayList<>();
        for (String line : lines(doc)) wrapped.addAll(wrap(line, s -> s.length() <= 85));
        int perPage = (HEIGHT - 2 * MARGIN) / 14;
        int pages = Math.max(1, (wrapped.size() + perPage - 1) / perPage);

        List<String> objects = new ArrayList<>();
        objects.add("<< /Type /Catalog /Pages 2 0 R >>");
        StringBuilder kids = new StringBuilder();
        for (int p = 0; p < pages; p++) kids.append(4 + 2 * p).append(" 0 R ");
        objects.add("<< /Type /Pages /Kids [" + kids.toString().trim() + "] /Count " + pages + " >>");
        objects.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>");
        for (int p = 0; p < pages; p++) {
            StringBuilder s = new StringBuilder("BT /F1 11 Tf 14 TL " + MARGIN + " " + (HEIGHT - MARGIN) + " Td\n");
            for (String line : wrapped.subList(p * perPage, Math.min(wrapped.size(), (p + 1) * perPage))) {
                s.append('(').append(line.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") Tj T*\n");
            }
            s.append("ET\n");
            objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + WIDTH + " " + HEIGHT + "]"
                    + " /Resources << /Font << /F1 3 0 R >> >> /Contents " + (5 + 2 * p) + " 0 R >>");
            objects.add("<< /Length " + s.toString().getBytes(WIN_ANSI).length + " >>\nstream\n" + s + "endstream");
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        write(out, "%PDF-1.4\n%\u00e2\u00e3\u00cf\u00d3\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objects.size(); i++) {
            offsets.add(out.size());
            write(out, (i + 1) + " 0 obj\n" + objects.get(i) + "\nendobj\n");
        }
        int xref = out.size();
        StringBuilder tail = new StringBuilder("xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f \n");
        for (int off : offsets) tail.append(String.format("%010d 00000 n \n", off));
        tail.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        write(out, tail.toString());
        return out.toByteArray();
    }

    private static String signatureName(JSONObject doc) {
        JSONObject sig = doc.optJSONObject("signature");
        if (sig != null && "type".equals(sig.optString("type")) && !sig.optString("input", "").isEmpty()) {
            return sig.optString("input");
        }
        JSONObject sender = doc.optJSONObject("sender");
        return sender == null ? "" : sender.optString("name", "");
    }

    /** The drawn or uploaded signature (base64 PNG in signature.image), or null. */
    private static BufferedImage signatureImage(JSONObject doc) {
        JSONObject sig = doc.optJSONObject("signature");
        String b64 = sig == null ? "" : sig.optString("image", "");
        if (b64.isEmpty()) return null;
        try {
            return javax.imageio.ImageIO.read(new ByteArrayInputStream(Base64.getMimeDecoder().decode(b64)));
        } catch (IOException | IllegalArgumentException e) {
            return null;
        }
    }

    private interface Fits {
        boolean test(String s);
    }

    /** Breaks a line at spaces (or mid-word if a word alone is too long) so every piece fits. */
    private static List<String> wrap(String line, Fits fits) {
        List<String> out = new ArrayList<>();
        String rest = line;
        while (!fits.test(rest)) {
            int cut = rest.length() - 1;
            while (cut > 1 && !fits.test(rest.substring(0, cut))) cut--;
            int space = rest.lastIndexOf(' ', cut);
            if (space > 0) cut = space;
            out.add(rest.substring(0, cut));
            rest = rest.substring(cut).trim();
        }
        out.add(rest);
        return out;
    }

    private static void addIfSet(List<String> out, String s) {
        if (!s.trim().isEmpty()) out.add(s.trim());
    }

    private static void write(ByteArrayOutputStream out, String s) {
        byte[] b = s.getBytes(WIN_ANSI);
        out.write(b, 0, b.length);
    }
}
