// A stand-in for a_vcard's VCardParser, for running here: a small parser of vCard 2.1 and 3.0 text
// (folded lines, groups, TYPE parameters, quoted-printable values and backslash escapes).
package a_vcard.android.syncml.pim.vcard;

import a_vcard.android.syncml.pim.PropertyNode;
import a_vcard.android.syncml.pim.VDataBuilder;
import a_vcard.android.syncml.pim.VNode;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class VCardParser {
    private static final List<String> ENCODINGS = Arrays.asList("QUOTED-PRINTABLE", "BASE64", "B", "8BIT", "7BIT");
    private static final List<String> STRUCTURED = Arrays.asList("N", "ADR", "ORG");

    /**
     * Adds each BEGIN:VCARD ... END:VCARD block of text to builder.vNodeList, one PropertyNode per
     * property. charset decodes the quoted-printable values that name no CHARSET of their own.
     * Returns false when the text holds no complete vCard or ends inside one; a line inside a card
     * that is not "[group.]name[;param...]:value" throws VCardException.
     */
    public boolean parse(String text, String charset, VDataBuilder builder) throws VCardException {
        VNode card = null;
        boolean parsed = false;
        for (String line : unfold(text)) {
            if (line.trim().length() == 0) {
                continue;
            }
            int colon = line.indexOf(':');
            if (colon < 0) {
                if (card == null) {
                    continue;
                }
                throw new VCardException("Not a vCard property line: " + line);
            }
            String[] head = line.substring(0, colon).split(";");
            String name = head[0].substring(head[0].indexOf('.') + 1).trim().toUpperCase(Locale.US);
            String value = line.substring(colon + 1);
            boolean vcard = "VCARD".equalsIgnoreCase(value.trim());
            if ("BEGIN".equals(name) && vcard) {
                if (card != null) {
                    throw new VCardException("BEGIN:VCARD inside a vCard");
                }
                card = new VNode();
            } else if ("END".equals(name) && vcard) {
                if (card == null) {
                    throw new VCardException("END:VCARD without BEGIN:VCARD");
                }
                builder.vNodeList.add(card);
                card = null;
                parsed = true;
            } else if (card != null) {
                card.propList.add(property(name, head, value, charset));
            }
        }
        return parsed && card == null;
    }

    /**
     * Splits text into logical lines: a line starting with a space or tab continues the one before
     * it, and a quoted-printable value ending in '=' continues on the next line.
     */
    private static List<String> unfold(String text) {
        String[] raw = text.split("\r\n|\r|\n", -1);
        List<String> lines = new ArrayList<String>();
        for (int i = 0; i < raw.length; i++) {
            String line = raw[i];
            if ((line.startsWith(" ") || line.startsWith("\t")) && !lines.isEmpty()) {
                int last = lines.size() - 1;
                lines.set(last, lines.get(last) + line.substring(1));
                continue;
            }
            while (line.endsWith("=") && isQuotedPrintable(line) && i + 1 < raw.length) {
                line = line.substring(0, line.length() - 1) + raw[++i];
            }
            lines.add(line);
        }
        return lines;
    }

    private static boolean isQuotedPrintable(String line) {
        int colon = line.indexOf(':');
        return colon > 0 && line.substring(0, colon).toUpperCase(Locale.US).contains("QUOTED-PRINTABLE");
    }

    private static PropertyNode property(String name, String[] head, String value, String charset)
            throws VCardException {
        PropertyNode prop = new PropertyNode();
        prop.propName = name;
        String encoding = null;
        String valueCharset = charset;
        for (int i = 1; i < head.length; i++) {
            String param = head[i].trim();
            int eq = param.indexOf('=');
            String key = eq < 0 ? "" : param.substring(0, eq).trim().toUpperCase(Locale.US);
            String val = (eq < 0 ? param : param.substring(eq + 1)).replace("\"", "").trim();
            if (key.length() == 0) {
                // vCard 2.1 writes bare parameters: an encoding, or else a type such as HOME or CELL.
                String upper = val.toUpperCase(Locale.US);
                if (ENCODINGS.contains(upper)) {
                    encoding = upper;
                } else if (upper.length() > 0) {
                    prop.paramMap_TYPE.add(upper);
                }
            } else if ("TYPE".equals(key)) {
                for (String type : val.split(",")) {
                    if (type.trim().length() > 0) {
                        prop.paramMap_TYPE.add(type.trim().toUpperCase(Locale.US));
                    }
                }
            } else if ("ENCODING".equals(key)) {
                encoding = val.toUpperCase(Locale.US);
            } else if ("CHARSET".equals(key)) {
                valueCharset = val;
            }
        }
        if ("QUOTED-PRINTABLE".equals(encoding)) {
            prop.propValue = decodeQuotedPrintable(value, valueCharset);
        } else if ("BASE64".equals(encoding) || "B".equals(encoding)) {
            prop.propValue = value.replaceAll("\\s", "");
        } else {
            prop.propValue = unescape(value, STRUCTURED.contains(name));
        }
        return prop;
    }

    /**
     * Undoes the backslash escapes of vCard 3.0 (\n, \, and \\). An escaped ';' stays escaped in the
     * structured values, whose unescaped ';' separates their parts.
     */
    private static String unescape(String value, boolean structured) {
        StringBuilder out = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\\' && i + 1 < value.length()) {
                char next = value.charAt(i + 1);
                if (next == 'n' || next == 'N') {
                    out.append('\n');
                    i++;
                    continue;
                } else if (next == ',' || next == '\\' || (next == ';' && !structured)) {
                    out.append(next);
                    i++;
                    continue;
                }
            }
            out.append(c);
        }
        return out.toString();
    }

    private static String decodeQuotedPrintable(String value, String charsetName) throws VCardException {
        Charset charset;
        try {
            charset = Charset.forName(charsetName == null ? "UTF-8" : charsetName);
        } catch (IllegalArgumentException e) {
            throw new VCardException("Unknown charset " + charsetName);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c != '=') {
                byte[] encoded = String.valueOf(c).getBytes(charset);
                bytes.write(encoded, 0, encoded.length);
            } else if (i + 2 < value.length()) {
                int high = Character.digit(value.charAt(i + 1), 16);
                int low = Character.digit(value.charAt(i + 2), 16);
                if (high < 0 || low < 0) {
                    throw new VCardException("Bad quoted-printable escape in " + value);
                }
                bytes.write(high * 16 + low);
                i += 2;
            }
        }
        return new String(bytes.toByteArray(), charset);
    }
}
