/*
 * Runs BackwebClient against a BackwebServerStub started once for all tests on a loopback port
 * picked by the system, serving a temporary content folder. That folder holds presentations 3, 5
 * and 9, and only presentation 5 has files: seeded random bytes whose sizes sit around the 16-byte
 * block size. Tests cover registration and a kept id, a listing gathered over more than one round,
 * and downloads compared byte for byte with the files on disk. They also cover error replies that
 * must not use up the connection pool, and the come-back reply for a wrong signature.
 */
package com.telteno.backweb.client;

import com.telteno.backweb.stub.BackwebServerStub;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Random;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.http.client.HttpResponseException;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.telteno.backweb.util.BwMessageUtils.BACKWEB_ID_PATTERN;
import static com.telteno.backweb.util.BwMessageUtils.CLIENT_SIGN_PATTERN;
import static com.telteno.backweb.util.BwMessageUtils.parseDetails;
import static com.telteno.common.lang.StringUtils.getAsciiBytes;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BackwebClientTest {
    /**
     * Small, so a few bytes already span several blocks; the stub reports it as each
     * presentation's block size.
     */
    private static final int BLOCK_SIZE = 16;

    @TempDir
    static Path content;
    private static BackwebServerStub server;

    @BeforeAll
    static void startServer() throws IOException {
        for (int prsId : new int[] {3, 5, 9}) {
            Files.createDirectory(content.resolve(Integer.toString(prsId)));
        }
        // Sizes 5 (less than one block), 39 (two full blocks and 7 bytes) and 48 (exactly three
        // blocks, ending on a block edge) exercise each way a download can end.
        writeFile("small.bin", 5);
        writeFile("several.bin", 2 * BLOCK_SIZE + 7);
        writeFile("exact.bin", 3 * BLOCK_SIZE);
        // 70005 bytes, asked for below with a block size of 70000.
        writeFile("big.bin", 70000 + 5);
        // Port 0 lets the system choose a free port, which getPort then gives to newClient.
        server = new BackwebServerStub(0, content, BLOCK_SIZE);
        server.start();
    }

    @AfterAll
    static void stopServer() {
        server.stop();
    }

    @Test
    void initBwClientRegistersAndKeepsAGivenId() throws Exception {
        BackwebClient client = newClient(null);
        byte[] details = client.initBwClient();
        client.close();

        String bwId = parseDetails(details, BACKWEB_ID_PATTERN);
        assertNotNull(bwId);
        // parseLong throws if the signature is missing or not a number, and the stub issues
        // signatures from 1 up, so this must be positive.
        assertTrue(Long.parseLong(parseDetails(details, CLIENT_SIGN_PATTERN)) > 0);

        // A client built with the id from the first reply must get that same id and signature back
        // instead of a new registration.
        BackwebClient again = newClient(bwId);
        byte[] detailsAgain = again.initBwClient();
        again.close();
        assertEquals(bwId, parseDetails(detailsAgain, BACKWEB_ID_PATTERN));
        assertEquals(parseDetails(details, CLIENT_SIGN_PATTERN), parseDetails(detailsAgain, CLIENT_SIGN_PATTERN));
    }

    @Test
    void getPresentationsGathersEveryPresentationOverSeveralRounds() throws Exception {
        BackwebClient client = newClient(null);
        Set<Presentation> presentations = client.getPresentations(client.initBwClient());
        client.close();

        // Collected into a set, so the order in which the rounds list presentations does not
        // matter.
        assertEquals(Set.of(3, 5, 9), presentations.stream().map(Presentation::getPrsId).collect(Collectors.toSet()));
        for (Presentation prs : presentations) {
            assertEquals(8, prs.getPrsCookie().length);
            assertEquals(BLOCK_SIZE, prs.getBlockSize());
        }
        // After close() the connection pool is shut down
        assertThrows(IllegalStateException.class, () -> client.getPresentations(new byte[0]));
    }

    @Test
    void getPresentationFileReturnsTheFileBlockByBlock() throws Exception {
        BackwebClient client = newClient(null);
        Presentation prs = client.getPresentations(client.initBwClient()).stream()
                .filter(presentation -> presentation.getPrsId() == 5).findAny().orElseThrow();

        for (String fileName : new String[] {"small.bin", "several.bin", "exact.bin"}) {
            assertDownloaded(fileName, client.getPresentationFile(5, prs.getPrsCookie(), fileName, prs.getBlockSize()));
        }
        // A block size far above BLOCK_SIZE, so the large file comes in few blocks.
        assertDownloaded("big.bin", client.getPresentationFile(5, prs.getPrsCookie(), "big.bin", 70000));

        // More error replies than the pool holds connections for one route: each must release its own
        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
            for (int i = 0; i < 3; i++) {
                HttpResponseException missing = assertThrows(HttpResponseException.class,
                        () -> client.getPresentationFile(5, prs.getPrsCookie(), "missing.bin", prs.getBlockSize()));
                assertEquals(404, missing.getStatusCode());
            }
        });
        client.close();
    }

    @Test
    void getPresentationsFailsAfterComeBackForASignatureNotIssued() throws Exception {
        BackwebClient client = newClient(null);
        byte[] details = client.initBwClient();
        long signature = Long.parseLong(parseDetails(details, CLIENT_SIGN_PATTERN));
        String bwId = parseDetails(details, BACKWEB_ID_PATTERN);
        // The id the stub issued with a signature one higher, so the stub knows the id but not
        // this signature and answers with COME_BACK.
        byte[] forged = getAsciiBytes("I_bw_=S,\"" + bwId + "\"C_bw_=S," + (signature + 1));

        IllegalStateException comeBack = assertThrows(IllegalStateException.class, () -> client.getPresentations(forged));
        assertEquals("Invalid client state: incomplete client details", comeBack.getMessage());
        client.close();
    }

    private static BackwebClient newClient(String bwId) {
        return BackwebClient.Builder.backwebClient().serverAddress("localhost", server.getPort()).bwId(bwId).build();
    }

    private static void assertDownloaded(String fileName, InputStream downloaded) throws IOException {
        assertArrayEquals(Files.readAllBytes(content.resolve("5").resolve(fileName)), downloaded.readAllBytes(), fileName);
    }

    private static void writeFile(String fileName, int size) throws IOException {
        byte[] bytes = new byte[size];
        // Seeding with the size makes each file's bytes the same on every run.
        new Random(size).nextBytes(bytes);
        Files.write(content.resolve("5").resolve(fileName), bytes);
    }
}
