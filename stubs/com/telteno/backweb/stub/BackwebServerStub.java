/*
 * Stand-in for the Backweb server, which cannot be had here. It answers the client's match and
 * block requests on GET /8/MRQ from a content folder: each subfolder whose name is a number is a
 * presentation with that id, and its files are that presentation's files.
 */
package com.telteno.backweb.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.telteno.backweb.util.InvalidBwMessageException;
import com.telteno.common.io.ByteArray;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.telteno.backweb.client.KnownTag.BLOCK_DATA;
import static com.telteno.backweb.client.KnownTag.BLOCK_SIZE;
import static com.telteno.backweb.client.KnownTag.BLOCK_START;
import static com.telteno.backweb.client.KnownTag.CLIENT_DETAILS;
import static com.telteno.backweb.client.KnownTag.CLIENT_STATE;
import static com.telteno.backweb.client.KnownTag.COME_BACK;
import static com.telteno.backweb.client.KnownTag.FILE_NAME;
import static com.telteno.backweb.client.KnownTag.PRS_COOKIE;
import static com.telteno.backweb.client.KnownTag.PRS_ID;
import static com.telteno.backweb.client.KnownTag.PRS_METHODS;
import static com.telteno.backweb.util.BwMessageUtils.BACKWEB_ID_PATTERN;
import static com.telteno.backweb.util.BwMessageUtils.BLOCK_RQ_MSG_TYPE;
import static com.telteno.backweb.util.BwMessageUtils.CLIENT_SIGN_PATTERN;
import static com.telteno.backweb.util.BwMessageUtils.MATCH_RQ_MSG_TYPE;
import static com.telteno.backweb.util.BwMessageUtils.PRS_COOKIE_LEN;
import static com.telteno.backweb.util.BwMessageUtils.cleanZeroBytes;
import static com.telteno.backweb.util.BwMessageUtils.parseDetails;
import static com.telteno.backweb.util.BwMessageUtils.readOptionalTag;
import static com.telteno.backweb.util.BwMessageUtils.readRequiredTag;
import static com.telteno.backweb.util.BwMessageUtils.unwrapMessage;
import static com.telteno.backweb.util.BwMessageUtils.wrapMessage;
import static com.telteno.backweb.util.BwMessageUtils.writeTag;
import static com.telteno.backweb.util.ConversionUtils.intToBytes;
import static com.telteno.backweb.util.ConversionUtils.makeInt;
import static com.telteno.backweb.util.ConversionUtils.makeShort;
import static com.telteno.backweb.util.ConversionUtils.shortToBytes;
import static com.telteno.backweb.util.PseudoBase64Utils.decodePseudoBase64;
import static com.telteno.common.lang.ClassExtensionsKt.thisClass;
import static com.telteno.common.lang.StringUtils.getAsciiBytes;
import static com.telteno.common.lang.StringUtils.getAsciiString;

public class BackwebServerStub {
    private static final Logger logger = LoggerFactory.getLogger(thisClass());
    private static final Pattern PRAGMA_PATTERN = Pattern.compile("Backweb1=\"([^\"]*)\"");
    private static final int PRS_PER_ROUND = 2;
    private static final int COME_BACK_MILLIS = 200;

    private final HttpServer server;
    private final Path contentDir;
    private final int blockSize;
    private final Random random = new Random();
    // Each id that this server issued, with the signature that it issued for it
    private final Map<String, Long> signatures = new ConcurrentHashMap<>();
    // Each presentation's cookie, made when it is first listed
    private final Map<Integer, byte[]> cookies = new ConcurrentHashMap<>();

    public BackwebServerStub(int port, Path contentDir, int blockSize) throws IOException {
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        this.server.createContext("/8/MRQ", this::handle);
        this.contentDir = contentDir;
        this.blockSize = blockSize;
    }

    /**
     * Arguments: port, content folder, block size.
     */
    public static void main(String[] args) throws IOException {
        BackwebServerStub stub = new BackwebServerStub(Integer.parseInt(args[0]), Path.of(args[1]),
                Integer.parseInt(args[2]));
        stub.start();
        logger.info("Backweb server stand-in on port {}, content {}, block size {}", stub.getPort(), args[1], args[2]);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            Matcher pragma = PRAGMA_PATTERN.matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Pragma")));
            byte[] reply = null;
            int status = 404;
            try {
                if (!"GET".equals(exchange.getRequestMethod()) || !pragma.find()) {
                    throw new IllegalArgumentException("No Backweb1 message in the Pragma header");
                }
                byte[] message = unwrapMessage(decodePseudoBase64(getAsciiBytes(pragma.group(1))));
                int messageType = makeShort(message);
                reply = messageType == MATCH_RQ_MSG_TYPE ? matchReply(message)
                        : messageType == BLOCK_RQ_MSG_TYPE ? blockReply(message) : null;
            } catch (IllegalArgumentException | IllegalStateException | InvalidBwMessageException e) {
                logger.warn("Bad request: {}", e.getMessage());
                status = 400;
            }
            // An error reply carries a short text body, as HTTP servers commonly send
            byte[] body = reply != null ? wrapMessage(reply)
                    : getAsciiBytes(status == 404 ? "Not found" : "Bad request");
            exchange.sendResponseHeaders(reply != null ? 200 : status, body.length);
            exchange.getResponseBody().write(body);
        } finally {
            exchange.close();
        }
    }

    /**
     * A new id for details without one of this server's ids, the signature for an id without one,
     * the listing for an id with its signature, and COME_BACK for a signature it did not issue.
     */
    private byte[] matchReply(byte[] message) throws IOException {
        byte[] details = cleanZeroBytes(readOptionalTag(CLIENT_DETAILS, message).orElse(new byte[0]));
        String bwId = parseDetails(details, BACKWEB_ID_PATTERN);
        Long signature = bwId == null ? null : signatures.get(bwId);
        if (signature == null) {
            String newId = UUID.randomUUID().toString();
            signatures.put(newId, random.nextLong(1, Long.MAX_VALUE));
            return writeTag(new byte[0], CLIENT_DETAILS, nullTerminated("I_bw_=S,\"" + newId + "\""));
        }
        String sentSignature = parseDetails(details, CLIENT_SIGN_PATTERN);
        if (sentSignature == null) {
            return writeTag(new byte[0], CLIENT_DETAILS, nullTerminated("C_bw_=S," + signature));
        }
        if (!sentSignature.equals(signature.toString())) {
            return writeTag(new byte[0], COME_BACK, intToBytes(COME_BACK_MILLIS));
        }
        return listing(readOptionalTag(CLIENT_STATE, message));
    }

    /**
     * BLOCK_SIZE, then, while presentations remain after the position in the client state, the
     * next position and a few presentations.
     */
    private byte[] listing(Optional<byte[]> clientState) throws IOException {
        List<Integer> prsIds = new ArrayList<>(presentations().keySet());
        int position = clientState.map(state -> Integer.parseInt(getAsciiString(state))).orElse(0);
        byte[] reply = writeTag(new byte[0], BLOCK_SIZE, intToBytes(blockSize));
        if (position >= prsIds.size()) {
            return reply;
        }
        List<Integer> round = prsIds.subList(position, Math.min(position + PRS_PER_ROUND, prsIds.size()));
        ByteArray ids = new ByteArray();
        ByteArray prsCookies = new ByteArray();
        for (int prsId : round) {
            ids.addBytes(intToBytes(prsId));
            prsCookies.addBytes(cookies.computeIfAbsent(prsId, id -> newCookie()));
        }
        reply = writeTag(reply, CLIENT_STATE, getAsciiBytes(Integer.toString(position + round.size())));
        reply = writeTag(reply, PRS_METHODS, shortToBytes(round.size()));
        reply = writeTag(reply, PRS_ID, ids.getBytes());
        return writeTag(reply, PRS_COOKIE, prsCookies.getBytes());
    }

    /**
     * BLOCK_DATA with at most BLOCK_SIZE bytes of the file from BLOCK_START, or null for an unknown
     * presentation, a wrong cookie or a missing file.
     */
    private byte[] blockReply(byte[] message) throws IOException {
        int blockStart = makeInt(readRequiredTag(BLOCK_START, message));
        int maxSize = makeInt(readRequiredTag(BLOCK_SIZE, message));
        int prsId = makeInt(readRequiredTag(PRS_ID, message));
        byte[] prsCookie = readRequiredTag(PRS_COOKIE, message);
        String fileName = getAsciiString(cleanZeroBytes(readRequiredTag(FILE_NAME, message)));

        Path prsDir = presentations().get(prsId);
        if (prsDir == null || !Arrays.equals(prsCookie, cookies.get(prsId))
                || !Files.isRegularFile(prsDir.resolve(fileName))) {
            return null;
        }
        byte[] content = Files.readAllBytes(prsDir.resolve(fileName));
        int from = Math.min(blockStart, content.length);
        byte[] block = Arrays.copyOfRange(content, from, from + Math.min(maxSize, content.length - from));
        return writeTag(new byte[0], BLOCK_DATA, block);
    }

    private TreeMap<Integer, Path> presentations() throws IOException {
        try (Stream<Path> dirs = Files.list(contentDir)) {
            return dirs.filter(dir -> Files.isDirectory(dir) && dir.getFileName().toString().matches("\\d+"))
                    .collect(Collectors.toMap(dir -> Integer.valueOf(dir.getFileName().toString()), dir -> dir,
                            (first, second) -> first, TreeMap::new));
        }
    }

    private byte[] newCookie() {
        byte[] cookie = new byte[PRS_COOKIE_LEN];
        random.nextBytes(cookie);
        return cookie;
    }

    private static byte[] nullTerminated(String details) {
        ByteArray bytes = new ByteArray(details);
        bytes.addByte((byte) 0);
        return bytes.getBytes();
    }
}
