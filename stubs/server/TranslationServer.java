/*
 * Stand-in for the translation service, which cannot be had here: a translation server on loopback,
 * run as a program of its own on the JDK's HTTP server: java stubs/server/TranslationServer.java PORT
 *
 * POST /v1/translate takes JSON {to, text, k, from?} and answers
 * {"code": 200, "message": "ok", "result": {"text": ...}}: each word looked up in
 * stubs/server/glossary.tsv (from, to, word, translation), from `from` to `to`, or from any
 * language when `from` is absent. Unknown words stay; capitals are kept. No or empty text, to or k
 * answers HTTP 400.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TranslationServer {

    private static final Pattern WORD = Pattern.compile("\\p{L}+");
    private static final Pattern MEMBER = Pattern.compile("\"(\\w+)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");
    private static final Pattern ESCAPE = Pattern.compile("\\\\(u[0-9a-fA-F]{4}|.)");
    private static final Pattern ESCAPED = Pattern.compile("[\"\\\\\\x00-\\x1f]");

    /** "from to word" and "* to word" -> translation, words in lower case. */
    private final Map<String, String> glossary = new HashMap<>();

    TranslationServer(List<String> lines) {
        for (String line : lines) {
            String[] cells = line.split("\t");
            if (cells.length == 4) {
                glossary.put(cells[0] + " " + cells[1] + " " + cells[2], cells[3]);
                glossary.putIfAbsent("* " + cells[1] + " " + cells[2], cells[3]);
            }
        }
    }

    public static void main(String[] args) throws IOException {
        TranslationServer translator = new TranslationServer(Files.readAllLines(Path.of("stubs/server/glossary.tsv")));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/v1/translate", translator::handle);
        server.start();
        System.out.println("translation server on http://127.0.0.1:" + server.getAddress().getPort() + "/v1/translate");
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> request = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String text = request.get("text"), to = request.get("to");
        int status = 400;
        String body = "{\"code\": 400, \"message\": \"text, to and k needed\"}";
        if ("POST".equals(exchange.getRequestMethod()) && present(text) && present(to) && present(request.get("k"))) {
            String from = request.getOrDefault("from", "*");
            status = 200;
            body = "{\"code\": 200, \"message\": \"ok\", \"result\": {\"text\": " + quote(translate(text, from, to)) + "}}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static boolean present(String member) {
        return member != null && !member.isEmpty();
    }

    String translate(String text, String from, String to) {
        Matcher matcher = WORD.matcher(text);
        StringBuilder out = new StringBuilder();
        while (matcher.find()) {
            String word = matcher.group();
            String found = glossary.get(from + " " + to + " " + word.toLowerCase());
            if (found == null) {
                found = word;
            } else if (word.length() > 1 && word.equals(word.toUpperCase())) {
                found = found.toUpperCase();
            } else if (Character.isUpperCase(word.charAt(0))) {
                found = Character.toUpperCase(found.charAt(0)) + found.substring(1);
            }
            matcher.appendReplacement(out, Matcher.quoteReplacement(found));
        }
        return matcher.appendTail(out).toString();
    }

    /** The string members of a flat JSON object, unescaped. */
    static Map<String, String> parse(String json) {
        Map<String, String> members = new HashMap<>();
        Matcher member = MEMBER.matcher(json);
        while (member.find()) {
            members.put(member.group(1), ESCAPE.matcher(member.group(2)).replaceAll(escape -> {
                String code = escape.group(1);
                int simple = "bfnrt".indexOf(code);
                String c = code.length() > 1 ? String.valueOf((char) Integer.parseInt(code.substring(1), 16))
                        : simple >= 0 ? "\b\f\n\r\t".substring(simple, simple + 1) : code;
                return Matcher.quoteReplacement(c);
            }));
        }
        return members;
    }

    static String quote(String text) {
        return '"' + ESCAPED.matcher(text).replaceAll(c -> Matcher.quoteReplacement(String.format("\\u%04x", (int) c.group().charAt(0)))) + '"';
    }
}
