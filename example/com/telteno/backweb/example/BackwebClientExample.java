/*
 * The library's example: registers with a Backweb server, lists its presentations, and downloads
 * the named file of each into <out folder>/<id>/, with an info.iad beside it.
 * Arguments: host port fileName outFolder [bwId]
 */
package com.telteno.backweb.example;

import com.telteno.backweb.client.BackwebClient;
import com.telteno.backweb.client.Presentation;
import com.telteno.backweb.util.InfoIadGenerator;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import static com.telteno.backweb.util.BwMessageUtils.BACKWEB_ID_PATTERN;
import static com.telteno.backweb.util.BwMessageUtils.parseDetails;
import static java.nio.file.StandardCopyOption.REPLACE_EXISTING;

public class BackwebClientExample {

    public static void main(String[] args) throws IOException, InterruptedException {
        String fileName = args[2];
        Path outFolder = Path.of(args[3]);
        // A port that is not a number makes parseInt throw before the client exists, so nothing
        // needs closing; without a fifth argument the builder gets null for the id.
        BackwebClient client = BackwebClient.Builder.backwebClient()
                .serverAddress(args[0], Integer.parseInt(args[1]))
                .bwId(args.length > 4 ? args[4] : null)
                .build();
        try {
            // The details returned here are what getPresentations takes, so registration must come
            // first.
            byte[] details = client.initBwClient();
            System.out.println("Backweb id: " + parseDetails(details, BACKWEB_ID_PATTERN));

            Set<Presentation> presentations = client.getPresentations(details);
            presentations.forEach(System.out::println);

            for (Presentation prs : presentations) {
                // Each presentation gets a folder named by its decimal id, so id 5 gives
                // outFolder/5; createDirectories also makes missing parents and accepts a folder
                // that exists.
                Path prsFolder = outFolder.resolve(Integer.toString(prs.getPrsId()));
                Files.createDirectories(prsFolder);
                Path file = prsFolder.resolve(fileName);
                // The stream is closed even when the copy fails, and REPLACE_EXISTING lets a rerun
                // overwrite a file downloaded before.
                try (InputStream content = client.getPresentationFile(prs.getPrsId(), prs.getPrsCookie(),
                        fileName, prs.getBlockSize())) {
                    Files.copy(content, file, REPLACE_EXISTING);
                }
                // An info.iad already in the folder is kept and gives false, as
                // InfoIadGeneratorTest checks, so a rerun prints false.
                boolean infoIadWritten = new InfoIadGenerator(prsFolder).persistInfoIad(fileName, "example", 1L);
                System.out.println(file + ": " + Files.size(file) + " bytes, info.iad written: " + infoIadWritten);
            }
        } finally {
            // Runs even when a download throws.
            client.close();
        }
    }
}
