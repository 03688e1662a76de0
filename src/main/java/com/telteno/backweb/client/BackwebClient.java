package com.telteno.backweb.client;

import com.telteno.backweb.util.ConversionUtils;
import com.telteno.backweb.util.InvalidBwMessageException;
import com.telteno.backweb.util.PseudoBase64Utils;
import com.telteno.common.http.client.ApacheHttpClientFactory;
import com.telteno.common.io.ByteArray;
import com.telteno.common.lang.ThreadUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.telteno.backweb.client.KnownTag.BLOCK_DATA;
import static com.telteno.backweb.client.KnownTag.BLOCK_SIZE;
import static com.telteno.backweb.client.KnownTag.BLOCK_START;
import static com.telteno.backweb.client.KnownTag.CLIENT_DETAILS;
import static com.telteno.backweb.client.KnownTag.CLIENT_STATE;
import static com.telteno.backweb.client.KnownTag.COME_BACK;
import static com.telteno.backweb.client.KnownTag.FILE_NAME;
import static com.telteno.backweb.client.KnownTag.MATCH_RQ_TYPE;
import static com.telteno.backweb.client.KnownTag.PRS_COOKIE;
import static com.telteno.backweb.client.KnownTag.PRS_ID;
import static com.telteno.backweb.client.KnownTag.PRS_METHODS;
import static com.telteno.backweb.util.BwMessageUtils.BASIC_MSG;
import static com.telteno.backweb.util.BwMessageUtils.BLOCK_RQ_MSG_TYPE;
import static com.telteno.backweb.util.BwMessageUtils.CLIENT_SIGN_PATTERN;
import static com.telteno.backweb.util.BwMessageUtils.MATCH_RQ_MSG_SELECT;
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
import static com.telteno.common.lang.ClassExtensionsKt.thisClass;
import static com.telteno.common.lang.LongUtils.parseLongIfValid;
import static com.telteno.common.lang.StringUtils.getAsciiString;
import static java.util.Objects.requireNonNull;

/**
 * Client for a Backweb server. All requests are sent to the
 * "8/MRQ" (match request) endpoint.
 */
public class BackwebClient {
    private static final Logger logger = LoggerFactory.getLogger(thisClass());
    /**
     * Marker that shows the server's details hold a client id; Builder.bwId also writes it, as
     * I_bw_=S,"<id>".
     */
    private static final String BW_ID_PREFIX = "I_bw_";
    /**
     * Static, so every BackwebClient in the JVM shares it and the three request methods never
     * overlap, even across instances.
     */
    private static final ReentrantLock bwClientLock = new ReentrantLock();
    private final CloseableHttpClient httpClient;
    private final HttpHost bwServer;

    // Replaced in initBwClient() when the server returns an id, and read by later requests
    private volatile ByteArray bwId;


    /**
     * With no HTTP client supplied, a pooling one is built here and owned by this object. A
     * missing server address makes requireNonNull throw from build(). A missing id starts the
     * client with empty details.
     */
    private BackwebClient(Builder builder) {
        this.httpClient = builder.httpClient != null
                ? builder.httpClient
                : ApacheHttpClientFactory.createPoolingHttpClient().build();
        this.bwServer = requireNonNull(builder.bwServer);
        this.bwId = builder.bwId != null ? builder.bwId : new ByteArray();
    }

    public byte[] initBwClient() throws IOException, InterruptedException {
        logger.debug("initBwClient()");

        // Taken before the try, so an interrupt while waiting throws before the finally block and
        // its unlock are reached.
        bwClientLock.lockInterruptibly();
        ByteArray clientDetails = new ByteArray(bwId.getBytesCopy());

        try {
            // Each round sends the details gathered so far, and the loop stops only once they
            // include a positive signature; there is no limit on the number of rounds.
            while (!hasClientSignature(clientDetails.getBytes())) {
                logger.debug("Client details=\"{}\"", clientDetails.toAsciiString());

                byte[] message = makeMatchRqMsg(clientDetails.getBytes(), null);
                HttpUriRequest request = createBwRequest(message);
                ByteArray content = readResponse(request);
                byte[] msgBody = unwrapMessage(content.getBytes());
                byte[] newDetails = cleanZeroBytes(readRequiredTag(CLIENT_DETAILS, msgBody));

                String asciiString = getAsciiString(newDetails);
                // A reply holding I_bw_ is a new id: it replaces bwId, later calls see it through
                // the volatile field, and it becomes the whole of the next request's details.
                if (asciiString.contains(BW_ID_PREFIX)) {
                    bwId = new ByteArray(newDetails);
                }

                clientDetails = new ByteArray(bwId.getBytesCopy());
                // Any other reply is appended after the current id, so the next request sends the
                // id plus this round's details only; earlier non-id replies are not carried over.
                if (!asciiString.contains(BW_ID_PREFIX)) {
                    clientDetails.addBytes(newDetails);
                }
            }
        } catch (IllegalStateException | InvalidBwMessageException e) {
            // Parse failures from the message helpers reach callers as IOException.
            throw new IOException(e);
        } finally {
            bwClientLock.unlock();
        }

        return clientDetails.getBytesCopy();
    }

    /**
     * Requests pages until a reply lacks PRS_METHODS, adding every listed presentation; the
     * CLIENT_STATE from each reply is sent back with the next request.
     */
    public Set<Presentation> getPresentations(byte[] clientDetails) throws IOException, InterruptedException {
        logger.debug("getPresentations(): client details=\"{}\"", getAsciiString(clientDetails));

        // Empty at first, so the first request carries no CLIENT_STATE tag (see makeMatchRqMsg).
        ByteArray clientState = new ByteArray();
        Set<Presentation> allPrs = new HashSet<>();
        byte[] msgBody;
        int blockSize;

        boolean nextNeeded = true;
        bwClientLock.lockInterruptibly();

        try {
            while (nextNeeded) {

                logger.debug("Client state=\"{}\"", clientState.toAsciiString());

                byte[] message = makeMatchRqMsg(clientDetails, clientState.getBytes());
                HttpUriRequest request = createBwRequest(message);
                ByteArray content = readResponse(request);
                msgBody = unwrapMessage(content.getBytes());

                Optional<byte[]> optionalClientState = readOptionalTag(CLIENT_STATE, msgBody);
                // When a reply has no CLIENT_STATE, the previous state is sent again.
                if (optionalClientState.isPresent()) {
                    clientState = new ByteArray(optionalClientState.get());
                }

                // A COME_BACK reply makes this throw after the wait, and here the
                // IllegalStateException is not wrapped in IOException as it is in initBwClient.
                if (!hasClientDetails(msgBody)) {
                    throw new IllegalStateException("Invalid client state: incomplete client details");
                }

                blockSize = parseBlockSize(msgBody);

                // Duplicates across pages collapse, because Presentation equality uses the id
                // only.
                nextNeeded = parseInfopaks(msgBody, allPrs, blockSize);
            }
        } finally {
            bwClientLock.unlock();
        }

        return allPrs;
    }

    private int parseBlockSize(byte[] msgBody) {
        byte[] blockSize = readRequiredTag(BLOCK_SIZE, msgBody);
        logger.debug("Block size={}", makeInt(blockSize));
        return makeInt(blockSize);
    }

    /**
     * Returns true when the reply listed presentations, so another page is requested, and false
     * when PRS_METHODS is absent; the first 2 bytes of PRS_METHODS give the count.
     */
    private boolean parseInfopaks(byte[] prsPart, Set<Presentation> allPrs, int blockSize) {
        Optional<byte[]> optionalPrsMethods = readOptionalTag(PRS_METHODS, prsPart);
        if (optionalPrsMethods.isPresent()) {
            ByteArray prsMethods = new ByteArray(optionalPrsMethods.get());
            int prsCount = makeShort(prsMethods.getBytesCopy(0, Short.BYTES));
            logger.debug("Received new infopaks={}", prsCount);

            ByteArray prsIds = new ByteArray(readRequiredTag(PRS_ID, prsPart));
            ByteArray prsCookies = new ByteArray(readRequiredTag(PRS_COOKIE, prsPart));
            // Entry i takes 4 id bytes at offset i*4 and a cookie at offset i*PRS_COOKIE_LEN, so
            // for i = 2 the id is bytes 8 to 11; PRS_ID and PRS_COOKIE must hold at least count
            // entries.
            for (int i = 0; i < prsCount; ++i) {
                int prsId = makeInt(prsIds.getBytesCopy(i * Integer.BYTES, Integer.BYTES));
                byte[] prsCookie = prsCookies.getBytesCopy(i * PRS_COOKIE_LEN, PRS_COOKIE_LEN);
                Presentation prs = new Presentation(prsId, prsCookie, blockSize);

                logger.debug(prs.toString() + " parsed");

                allPrs.add(prs);
            }
        } else {
            logger.debug("No more infopaks");
            return false;
        }
        return true;
    }

    /**
     * Downloads one presentation file from offset 0, asking for blockSize bytes per request, and
     * buffers the whole file in memory before returning a stream over it.
     */
    public InputStream getPresentationFile(int prsId, byte[] prsCookie,
                                           String filename,
                                           int blockSize) throws IOException, InterruptedException {
        int blockStart = 0;
        // Starts equal to blockSize so the loop runs at least once. The loop ends on the first
        // block shorter than blockSize or on a reply without BLOCK_DATA. For blockSize 4096 and a
        // 10000-byte file, the reads are 4096, 4096 and 1808 at offsets 0, 4096 and 8192. An
        // 8192-byte file needs a third request, which comes back short or empty.
        int readCount = blockSize;
        ByteArray fileContent = new ByteArray();

        bwClientLock.lockInterruptibly();
        try {
            while (readCount == blockSize) {
                byte[] blockReqMsg = makeBlockRqMsg(blockStart,
                        intToBytes(blockSize),
                        intToBytes(prsId),
                        filename,
                        prsCookie);
                HttpUriRequest request = createBwRequest(blockReqMsg);
                ByteArray content = readResponse(request);
                byte[] msgBody = unwrapMessage(content.getBytes());

                Optional<byte[]> blockData = readOptionalTag(BLOCK_DATA, msgBody);
                if (blockData.isPresent()) {
                    readCount = blockData.get().length;
                    fileContent.addBytes(blockData.get());
                } else {
                    readCount = 0;
                }

                // The offset advances by the bytes actually received, not by blockSize.
                blockStart += readCount;
            }
        } finally {
            bwClientLock.unlock();
        }

        return fileContent.getInputStream();
    }

    /**
     * A null from parseDetails counts as no signature, and parseLongIfValid falls back to -1, so a
     * non-numeric signature also counts as absent.
     */
    private boolean hasClientSignature(byte[] clientDetails) {
        Optional<String> clientSignature = Optional.ofNullable(parseDetails(clientDetails, CLIENT_SIGN_PATTERN));
        // The client counts as initialized once its signature is a positive number
        return clientSignature
                .map(s -> parseLongIfValid(s, -1L) > 0L)
                .orElse(false);
    }

    /**
     * Returns false for an empty body or when COME_BACK is present. A positive COME_BACK value is
     * first passed to ThreadUtils.sleepWithoutInterruption, so the call blocks before
     * getPresentations throws.
     */
    private boolean hasClientDetails(byte[] msgBody) throws InterruptedException {

        if (msgBody == null || msgBody.length == 0) {
            return false;
        }
        Optional<Integer> optionalComeBack = readOptionalTag(COME_BACK, msgBody)
                .map(ConversionUtils::makeInt);

        optionalComeBack
                .filter(comeBack -> comeBack > 0)
                .ifPresent(ThreadUtils::sleepWithoutInterruption);

        logger.debug("Come back: {}", optionalComeBack);

        return !optionalComeBack.isPresent();
    }

    private HttpUriRequest createBwRequest(byte[] message) {
        HttpUriRequest request = new HttpGet(bwServer.toURI() + "/8/MRQ");
        byte[] wrapped = wrapMessage(message);
        byte[] encoded = PseudoBase64Utils.encodePseudoBase64(wrapped);
        request.setHeader("Pragma", "Backweb1=\"" + getAsciiString(encoded) + "\"");
        return request;
    }

    /**
     * Builds the block request as tag, 2-byte length, value, starting with a 2-byte
     * BLOCK_RQ_MSG_TYPE.
     */
    private static byte[] makeBlockRqMsg(int blockStart,
                                         byte[] blockSize,
                                         byte[] prsId,
                                         String filename,
                                         byte[] prsCookie) {
        ByteArray blockRqMsg = new ByteArray(shortToBytes(BLOCK_RQ_MSG_TYPE));
        blockRqMsg.addBytes(shortToBytes(BLOCK_START.getTag()));
        // BLOCK_START always writes 4 as its length because blockStart is sent as an int, while
        // the other fields take their array lengths.
        blockRqMsg.addBytes(shortToBytes(Integer.BYTES));
        blockRqMsg.addBytes(intToBytes(blockStart));

        blockRqMsg.addBytes(shortToBytes(BLOCK_SIZE.getTag()));
        blockRqMsg.addBytes(shortToBytes(blockSize.length));
        blockRqMsg.addBytes(blockSize);

        blockRqMsg.addBytes(shortToBytes(PRS_ID.getTag()));
        blockRqMsg.addBytes(shortToBytes(prsId.length));
        blockRqMsg.addBytes(prsId);

        blockRqMsg.addBytes(shortToBytes(PRS_COOKIE.getTag()));
        blockRqMsg.addBytes(shortToBytes(prsCookie.length));
        blockRqMsg.addBytes(prsCookie);

        blockRqMsg.addBytes(shortToBytes(FILE_NAME.getTag()));
        ByteArray asciiFileName = new ByteArray(filename);
        // The file name is NUL-terminated and its length counts the terminator, so a 5-character
        // ASCII name is sent with length 6.
        asciiFileName.addByte((byte) 0x00);
        blockRqMsg.addBytes(shortToBytes(asciiFileName.getSize()));
        blockRqMsg.addBytes(asciiFileName.getBytesCopy());

        return blockRqMsg.getBytesCopy();
    }

    /**
     * Returns the full body of a 200 reply; try-with-resources closes the body stream once it has
     * been read.
     */
    private ByteArray readResponse(HttpUriRequest request) throws IOException {
        HttpResponse response = httpClient.execute(request);

        StatusLine statusLine = response.getStatusLine();
        int statusCode = statusLine.getStatusCode();
        // A non-200 status consumes the body, handing the connection back to the pool, and throws.
        if (statusCode != HttpStatus.SC_OK) {
            EntityUtils.consume(response.getEntity());
            throw new HttpResponseException(statusCode, statusLine.getReasonPhrase());
        }

        try (InputStream content = response.getEntity().getContent();) {
            return new ByteArray(content);
        }
    }

    /**
     * Fluent builder obtained through backwebClient(); serverAddress is the one setting build()
     * cannot do without.
     */
    public static final class Builder {
        private CloseableHttpClient httpClient;
        private HttpHost bwServer;
        private ByteArray bwId;

        public static Builder backwebClient() {
            return new Builder();
        }

        private Builder() {
        }

        public Builder httpClient(CloseableHttpClient httpClient) {
            this.httpClient = httpClient;
            return this;
        }

        public Builder serverAddress(String host, int port) {
            // The scheme is always plain HTTP.
            this.bwServer = new HttpHost(host, port, "http");
            return this;
        }

        /**
         * Wraps a raw id, so bwId("42") stores I_bw_=S,"42"; a null argument keeps any value set
         * earlier.
         */
        public Builder bwId(String bwId) {
            if (bwId != null) {
                this.bwId = new ByteArray(BW_ID_PREFIX + "=S,\"" + bwId + "\"");
            }
            return this;
        }

        public BackwebClient build() {
            return new BackwebClient(this);
        }
    }

    /**
     * Closes the HTTP client, including one supplied through the builder.
     */
    public void close() throws IOException {
        httpClient.close();
    }

    /**
     * Layout: a 2-byte MATCH_RQ_MSG_TYPE, then the MATCH_RQ_TYPE tag and MATCH_RQ_MSG_SELECT
     * through intToBytes, then CLIENT_DETAILS written by writeTag after BASIC_MSG.
     */
    private static byte[] makeMatchRqMsg(byte[] clientDetails, byte[] clientState) {
        ByteArray matchRqMsg = new ByteArray(shortToBytes(MATCH_RQ_MSG_TYPE));
        matchRqMsg.addBytes(intToBytes(MATCH_RQ_TYPE.getTag()));
        matchRqMsg.addBytes(intToBytes(MATCH_RQ_MSG_SELECT));

        byte[] msg = writeTag(BASIC_MSG, CLIENT_DETAILS, clientDetails);
        // A null or empty state is left out entirely, not sent as a zero-length tag.
        if (clientState != null && clientState.length > 0) {
            msg = writeTag(msg, CLIENT_STATE, clientState);
        }

        matchRqMsg.addBytes(msg);

        return matchRqMsg.getBytesCopy();
    }
}
