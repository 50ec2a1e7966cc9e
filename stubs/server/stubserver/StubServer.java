/*
 * Replacement for the outside services that the app reaches, for the tests and the start example:
 * the Cognito sign-in service and S3 storage (spoken to by the real AWS SDK over https), the
 * SmoothConvert API, Online-Convert, CloudConvert, and a plain web server for URL sources. The JVM's
 * proxy settings (in the pom) route every request to this one server on 127.0.0.1; https arrives as
 * CONNECT and is served with the key store that the JVM also trusts; the CloudConvert gateway answers
 * https only. Conversions are real, done with javax.imageio. Settings (system properties): stub.port,
 * stub.buckets (the buckets that exist, comma separated), stub.readOnly (S3 refuses uploads),
 * stub.web (the folder served to other http hosts), stub.smoothFormats (the targets SmoothConvert
 * takes), stub.chunked (converted files are sent chunked, with no length).
 */
package stubserver;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONObject;

public class StubServer {
    static final String NOT_SUPPORTED = "This conversiontype is not supported!";
    static final String PROCESS_HOST = "process.conversion-gateway.example";
    /** S3 objects by "bucket/key". */
    public static final Map<String, byte[]> objects = new ConcurrentHashMap<>();
    static final Map<String, Job> jobs = new ConcurrentHashMap<>();
    static ServerSocket server;
    static SSLSocketFactory tls;

    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        tls = context.getSocketFactory();
        try {
            server = new ServerSocket(Integer.getInteger("stub.port"), 50, InetAddress.getLoopbackAddress());
        } catch (BindException e) {
            return; // another Robolectric sandbox of this JVM serves the port
        }
        Thread accept = new Thread(() -> {
            while (true) {
                try {
                    Socket socket = server.accept();
                    new Thread(() -> serve(socket)).start();
                } catch (IOException e) {
                    return;
                }
            }
        });
        accept.setDaemon(true);
        accept.start();
    }

    static void serve(Socket socket) {
        try (Socket s = socket) {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            String host = null;
            String line;
            while ((line = readLine(in)) != null && !line.isEmpty()) {
                String[] request = line.split(" ");
                Map<String, String> headers = new HashMap<>();
                String header;
                while ((header = readLine(in)) != null && !header.isEmpty()) {
                    int colon = header.indexOf(':');
                    headers.put(header.substring(0, colon).trim().toLowerCase(), header.substring(colon + 1).trim());
                }
                if (request[0].equals("CONNECT")) {
                    out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                    out.flush();
                    SSLSocket ssl = (SSLSocket) tls.createSocket(s, null, s.getPort(), false);
                    ssl.setUseClientMode(false);
                    in = ssl.getInputStream();
                    out = ssl.getOutputStream();
                    host = request[1].split(":")[0];
                    continue;
                }
                String target = request[1];
                String requestHost = host;
                if (target.startsWith("http://")) {
                    URL url = new URL(target);
                    requestHost = url.getHost();
                    target = url.getFile();
                } else if (requestHost == null) {
                    requestHost = headers.getOrDefault("host", "").split(":")[0];
                }
                if ("100-continue".equalsIgnoreCase(headers.get("expect"))) {
                    out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                    out.flush();
                }
                // This stub reads a request body only by Content-Length. A request sent with
                // chunked transfer encoding is read as empty, and its chunks are then parsed as
                // the next request line, where a real HTTP server decodes them.
                byte[] body = in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
                Response response;
                try {
                    response = handle(request[0], requestHost, target, headers, body, host != null);
                } catch (Exception e) {
                    response = new Response(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
                }
                response.write(out, request[0].equals("HEAD"));
            }
        } catch (IOException ignored) {
        }
    }

    static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1 && b != '\n') {
            if (b != '\r') {
                line.write(b);
            }
        }
        return b == -1 && line.size() == 0 ? null : line.toString(StandardCharsets.UTF_8);
    }

    static Response handle(String method, String host, String path, Map<String, String> headers, byte[] body, boolean secure) throws Exception {
        String text = new String(body, StandardCharsets.UTF_8);
        if (host.startsWith("cognito-identity.")) {
            return cognito(headers.getOrDefault("x-amz-target", ""), new JSONObject(text));
        } else if (host.equals("s3.amazonaws.com") || host.endsWith(".s3.amazonaws.com")) {
            String key = host.equals("s3.amazonaws.com") ? path.substring(1) : host.substring(0, host.length() - 17) + path;
            // The query string is dropped, so S3 subresource requests such as ?acl or ?uploads are
            // served as plain object requests, where S3 treats them as distinct operations.
            return s3(method, key.split("\\?")[0], body);
        } else if (path.startsWith("/download/")) {
            Job job = jobs.get(path.split("/")[2].split("\\.")[0]);
            if (job == null || job.output == null) {
                return Response.notFound();
            }
            Response file = new Response(200, "application/octet-stream", job.output);
            file.chunked = Boolean.getBoolean("stub.chunked");
            return file;
        } else if (host.equals("converter-api.example")) {
            return smoothConvert(path.substring("/sc/api/v1/convert/".length()), text);
        } else if (host.equals("api.online-convert.com")) {
            return onlineConvert(path, text);
        } else if (host.equals("conversion-gateway.example") && secure) {
            JSONObject request = new JSONObject(text);
            if (writer(request.getString("o")) == null) {
                return Response.json(new JSONObject().put("error", NOT_SUPPORTED));
            }
            Job job = new Job(null, request.getString("o"));
            return Response.json(new JSONObject().put("url", "//" + PROCESS_HOST + "/process/" + job.id));
        } else if (host.equals(PROCESS_HOST)) {
            return cloudConvert(method, path.split("/")[2], text);
        }
        File file = new File(System.getProperty("stub.web"), path.split("\\?")[0]);
        return file.isFile() ? new Response(200, "application/octet-stream", Files.readAllBytes(file.toPath())) : Response.notFound();
    }

    /**
     * Every identity request succeeds in this stub. No pool or login is checked, a new IdentityId
     * is made when none is sent, and the credentials are random strings with a one-hour expiry,
     * where Cognito rejects unknown pools and issues real keys.
     */
    static Response cognito(String target, JSONObject request) throws Exception {
        String identityId = request.optString("IdentityId", "us-east-1:" + UUID.randomUUID());
        JSONObject answer = new JSONObject().put("IdentityId", identityId);
        if (target.endsWith(".GetCredentialsForIdentity")) {
            answer.put("Credentials", new JSONObject()
                    .put("AccessKeyId", "ASIA" + UUID.randomUUID().toString().replace("-", "").substring(0, 16).toUpperCase())
                    .put("SecretKey", UUID.randomUUID().toString())
                    .put("SessionToken", UUID.randomUUID().toString())
                    .put("Expiration", System.currentTimeMillis() / 1000 + 3600));
        }
        return Response.json(answer);
    }

    static Response s3(String method, String key, byte[] body) throws Exception {
        String bucket = key.split("/")[0];
        if (!Arrays.asList(System.getProperty("stub.buckets").split(",")).contains(bucket)) {
            // A missing bucket gets a plain-text 404 here, where S3 answers a GET with an XML
            // NoSuchBucket error.
            return Response.notFound();
        }
        switch (method) {
            case "HEAD":
                // HEAD answers 200 for any key of an existing bucket, even one with no stored
                // object, where S3 answers 404 for a missing object.
                return new Response(200, "application/xml", new byte[0]);
            case "PUT":
                if (Boolean.getBoolean("stub.readOnly")) {
                    return new Response(403, "application/xml",
                            "<Error><Code>AccessDenied</Code><Message>Access Denied</Message></Error>".getBytes(StandardCharsets.UTF_8));
                }
                objects.put(key, body);
                StringBuilder etag = new StringBuilder();
                for (byte b : MessageDigest.getInstance("MD5").digest(body)) {
                    etag.append(String.format("%02x", b));
                }
                Response put = new Response(200, "application/xml", new byte[0]);
                put.etag = etag.toString();
                return put;
            case "DELETE":
                objects.remove(key);
                return new Response(204, "application/xml", new byte[0]);
            default:
                byte[] data = objects.get(key);
                // A missing key gets a plain-text 404, where S3 sends an XML NoSuchKey error body.
                return data == null ? Response.notFound() : new Response(200, "application/octet-stream", data);
        }
    }

    static Response smoothConvert(String path, String body) throws Exception {
        JSONObject status = new JSONObject().put("code", 0);
        JSONObject answer = new JSONObject().put("status", status);
        if (path.endsWith("/progress")) {
            Job job = jobs.get(path.split("/")[0]);
            if (job == null) {
                status.put("code", 404).put("message", "Unknown conversion");
                return Response.json(answer);
            }
            JSONObject response = new JSONObject().put("step", job.step());
            if (job.error != null) {
                response.put("message", job.error);
            } else if (job.output != null) {
                response.put("download", "http://converter-api.example" + job.download()).put("extension", job.ext);
            }
            return Response.json(answer.put("response", response));
        }
        if (!Arrays.asList(System.getProperty("stub.smoothFormats").split(",")).contains(path)) {
            status.put("code", 1).put("message", NOT_SUPPORTED);
            return Response.json(answer);
        }
        Job job = new Job(new JSONObject(body).getString("file"), path);
        return Response.json(answer.put("response", new JSONObject().put("convert_id", job.id)));
    }

    static Response onlineConvert(String path, String xml) {
        String message;
        String params = "";
        if (path.equals("/queue-insert")) {
            Job job = new Job(tag(xml, "sourceUrl"), tag(xml, "targetMethod").replace("convert-to-", ""));
            message = "Successfully inserted job into queue.";
            params = "<hash>" + job.id + "</hash>";
        } else {
            Job job = jobs.get(tag(xml, "hash"));
            if (job == null || job.error != null) {
                message = "Conversion error: " + (job == null ? "unknown hash" : job.error);
            } else if (job.output != null) {
                message = "The file has been successfully converted.";
                params = "<directDownload>http://api.online-convert.com" + job.download() + "</directDownload>";
            } else {
                message = "The file is being processed.";
            }
        }
        return new Response(200, "text/xml", ("<?xml version=\"1.0\" encoding=\"utf-8\" ?><queue-answer><status><message>"
                + message + "</message></status><params>" + params + "</params></queue-answer>").getBytes(StandardCharsets.UTF_8));
    }

    static Response cloudConvert(String method, String id, String body) throws Exception {
        Job job = jobs.get(id);
        if (job == null) {
            return Response.notFound();
        } else if (method.equals("DELETE")) {
            jobs.remove(id);
            return new Response(204, "application/json", new byte[0]);
        } else if (method.equals("POST")) {
            job.start(new JSONObject(body).getString("file"));
        }
        JSONObject answer = new JSONObject().put("step", job.source == null ? "input" : job.step());
        if (job.error != null) {
            answer.put("message", job.error);
        } else if (job.output != null) {
            answer.put("output", new JSONObject().put("url", "//" + PROCESS_HOST + "/download/" + job.id)
                    .put("filename", job.id + "." + job.ext).put("ext", job.ext));
        }
        return Response.json(answer);
    }

    static String tag(String xml, String name) {
        Matcher m = Pattern.compile("<" + name + ">(.*?)</" + name + ">", Pattern.DOTALL).matcher(xml);
        return m.find() ? m.group(1).trim().replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&#39;", "'").replace("&amp;", "&") : "";
    }

    static ImageWriter writer(String format) {
        Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName(format.toLowerCase());
        return writers.hasNext() ? writers.next() : null;
    }

    /** A conversion, run on its own thread from the time its source is known. */
    static class Job {
        final String id = UUID.randomUUID().toString().replace("-", "");
        final String format;
        volatile String source, ext, error;
        volatile byte[] output;

        Job(String source, String format) {
            this.format = format.toLowerCase();
            jobs.put(id, this);
            if (source != null) {
                start(source);
            }
        }

        void start(String from) {
            source = from;
            new Thread(this::run).start();
        }

        String step() {
            return error != null ? "error" : output != null ? "finished" : "convert";
        }

        String download() {
            return "/download/" + id + "." + ext;
        }

        void run() {
            try (InputStream in = new URL(source).openStream();
                 ImageInputStream images = ImageIO.createImageInputStream(new ByteArrayInputStream(in.readAllBytes()))) {
                Iterator<ImageReader> readers = ImageIO.getImageReaders(images);
                ImageWriter writer = writer(format);
                if (!readers.hasNext() || writer == null) {
                    error = readers.hasNext() ? NOT_SUPPORTED : "The source is not a readable image.";
                    return;
                }
                ImageReader reader = readers.next();
                reader.setInput(images);
                List<BufferedImage> frames = new ArrayList<>();
                for (int i = 0; i < reader.getNumImages(true); i++) {
                    frames.add(reader.read(i));
                }
                if (frames.size() > 1 && !writer.canWriteSequence()) {
                    ByteArrayOutputStream zip = new ByteArrayOutputStream();
                    try (ZipOutputStream entries = new ZipOutputStream(zip)) {
                        for (int i = 0; i < frames.size(); i++) {
                            entries.putNextEntry(new ZipEntry("page" + (i + 1) + "." + format));
                            entries.write(encode(writer(format), frames.subList(i, i + 1)));
                        }
                    }
                    ext = "zip";
                    output = zip.toByteArray();
                } else {
                    ext = format;
                    output = encode(writer, frames);
                }
            } catch (Exception e) {
                error = "Conversion failed: " + e.getMessage();
            }
        }

        /** Writes the frames in the format, drawn onto an RGB image where the format has no alpha. */
        byte[] encode(ImageWriter writer, List<BufferedImage> frames) throws IOException {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ImageOutputStream out = ImageIO.createImageOutputStream(bytes)) {
                writer.setOutput(out);
                boolean sequence = frames.size() > 1;
                if (sequence) {
                    writer.prepareWriteSequence(null);
                }
                for (BufferedImage frame : frames) {
                    BufferedImage image = frame;
                    if (!Arrays.asList("png", "gif", "tif", "tiff").contains(format)) {
                        image = new BufferedImage(frame.getWidth(), frame.getHeight(),
                                format.equals("wbmp") ? BufferedImage.TYPE_BYTE_BINARY : BufferedImage.TYPE_INT_RGB);
                        image.getGraphics().drawImage(frame, 0, 0, java.awt.Color.WHITE, null);
                    }
                    if (sequence) {
                        writer.writeToSequence(new IIOImage(image, null, null), null);
                    } else {
                        writer.write(image);
                    }
                }
                if (sequence) {
                    writer.endWriteSequence();
                }
            } finally {
                writer.dispose();
            }
            return bytes.toByteArray();
        }
    }

    static class Response {
        final int code;
        final String type;
        final byte[] body;
        String etag;
        boolean chunked;

        Response(int code, String type, byte[] body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }

        static Response json(JSONObject json) {
            return new Response(200, "application/x-amz-json-1.1", json.toString().getBytes(StandardCharsets.UTF_8));
        }

        static Response notFound() {
            return new Response(404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        }

        void write(OutputStream out, boolean head) throws IOException {
            String headers = "HTTP/1.1 " + code + (code < 300 ? " OK" : " Error") + "\r\nContent-Type: " + type
                    + (chunked ? "\r\nTransfer-Encoding: chunked" : "\r\nContent-Length: " + (code == 204 ? 0 : body.length)) + "\r\n"
                    + (etag == null ? "" : "ETag: \"" + etag + "\"\r\n") + "\r\n";
            out.write(headers.getBytes(StandardCharsets.US_ASCII));
            if (chunked && !head) {
                out.write((Integer.toHexString(body.length) + "\r\n").getBytes(StandardCharsets.US_ASCII));
                out.write(body);
                out.write("\r\n0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            } else if (!head && code != 204) {
                out.write(body);
            }
            out.flush();
        }
    }
}
