package com.priberio.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * STAND-IN for the vendor server, which cannot be had here: a small HTTP server on loopback.
 * <ul>
 * <li>POST /model/check (brand, model, ostype): "1" when brand/model/ostype is in the list of
 * incompatible models it was started with, else "0".</li>
 * <li>POST /product/upload (the product's fields): records them and answers with the address of
 * the product's page.</li>
 * <li>GET /product/N: that page, showing the recorded fields.</li>
 * </ul>
 * Alone: java -cp target/classes com.priberio.stubs.VendorServer PORT [BRAND/MODEL/OSTYPE ...]
 */
public class VendorServer {

    private final HttpServer server;
    private final Set<String> incompatibleModels;
    private final List<Map<String, String>> products = new ArrayList<>();

    public VendorServer(int port, Collection<String> incompatibleModels) throws IOException {
        this.incompatibleModels = new HashSet<>(incompatibleModels);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/model/check", this::checkModel);
        server.createContext("/product/upload", this::upload);
        server.createContext("/product/", this::page);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        VendorServer server = new VendorServer(Integer.parseInt(args[0]), Arrays.asList(args).subList(1, args.length));
        System.out.println("Vendor server replacement at " + server.getUrl());
    }

    /** The base address to give Constants.serverUrl. */
    public String getUrl() {
        InetSocketAddress address = server.getAddress();
        return "http://" + address.getAddress().getHostAddress() + ":" + address.getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void checkModel(HttpExchange exchange) throws IOException {
        Map<String, String> form = readForm(exchange);
        String key = form.get("brand") + "/" + form.get("model") + "/" + form.get("ostype");
        reply(exchange, 200, "text/plain", incompatibleModels.contains(key) ? "1" : "0");
    }

    private void upload(HttpExchange exchange) throws IOException {
        Map<String, String> form = readForm(exchange);
        int number;
        synchronized (products) {
            products.add(form);
            number = products.size();
        }
        reply(exchange, 200, "text/plain", getUrl() + "/product/" + number);
    }

    private void page(HttpExchange exchange) throws IOException {
        Map<String, String> product;
        try {
            int number = Integer.parseInt(exchange.getRequestURI().getPath().substring("/product/".length()));
            synchronized (products) {
                product = products.get(number - 1);
            }
        } catch (NumberFormatException | IndexOutOfBoundsException e) {
            reply(exchange, 404, "text/plain", "No such product");
            return;
        }
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<title>Product</title></head><body><h1>Product</h1><table>");
        for (Map.Entry<String, String> field : product.entrySet()) {
            html.append("<tr><th>").append(escape(field.getKey())).append("</th><td>")
                    .append(escape(field.getValue())).append("</td></tr>");
        }
        reply(exchange, 200, "text/html; charset=utf-8", html.append("</table></body></html>").toString());
    }

    private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            body.write(buffer, 0, n);
        }
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : body.toString(StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static void reply(HttpExchange exchange, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
