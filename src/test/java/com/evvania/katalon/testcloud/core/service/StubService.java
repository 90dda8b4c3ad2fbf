/*
 * Runs stubs/TestCloudServiceStub.java as a child process with the current JDK's java launcher, on
 * a free local port and over a temporary copy of stubs/data, and gives its address as url. The
 * stubs paths are relative, so the tests must run from the project folder. write and resetData
 * change the copy while the process runs, and close ends the process.
 */
package com.evvania.katalon.testcloud.core.service;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/**
 * The cloud service stand-in from stubs/, started as the README starts it, on a free port and over
 * a copy of its sample data that a test may change.
 */
public class StubService implements AutoCloseable {

    public final Path data;

    public final String url;

    private final Process process;

    public StubService() throws Exception {
        data = Files.createTempDirectory("testcloud-data");
        resetData();
        int port;
        // Binding port 0 makes the system pick a free port; the socket is closed again so the
        // child process can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/TestCloudServiceStub.java", String.valueOf(port), data.toString()).redirectErrorStream(true)
                        .start();
        // The stand-in prints its first line once it listens.
        String started = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
        // readLine blocks until the first line arrives, or gives null if the process ends first.
        // Because errors are merged into the output, a failed start puts its first error line into
        // this message.
        if (started == null || !started.startsWith("Cloud service stand-in")) {
            throw new IllegalStateException("The stand-in did not start: " + started);
        }
        url = "http://localhost:" + port;
    }

    public void write(String file, String content) throws Exception {
        Files.writeString(data.resolve(file), content);
    }

    /**
     * Puts the sample data back.
     */
    public void resetData() throws Exception {
        // Matching files are overwritten, but a file a test added that has no sample counterpart
        // stays in the copy.
        for (Path file : Files.newDirectoryStream(Path.of("stubs", "data"))) {
            Files.copy(file, data.resolve(file.getFileName()), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    @Override
    public void close() throws Exception {
        process.destroy();
        // Waits for the process to exit, so its port is no longer served once close returns.
        process.waitFor();
    }
}
