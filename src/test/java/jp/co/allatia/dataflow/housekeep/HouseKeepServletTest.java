/*
 * Tests HouseKeepServlet's startup and its launch call. The init helper gives the servlet a mocked
 * ServletContext whose real path is a JUnit temp directory. The first test expects init to fail
 * with a message that names the missing settings file or key. The second test runs
 * stubs/GoogleCloudStub.java as a child Java process and points rootUrl at it. It then calls doGet
 * and checks that the launch line the stub prints carries the same job id that the servlet logs.
 */
package jp.co.allatia.dataflow.housekeep;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HouseKeepServletTest {

    // Values with surrounding spaces, which init trims.
    private static final String SETTINGS = "projectId = my-project \nregion= asia-northeast1 \n"
            + "templateLocation= gs://bucket/templates/housekeep \njobNamePrefix= housekeep- \n";

    @TempDir
    Path root;

    @Test
    void refusesToStartWithoutTheFileOrAKey() throws Exception {
        // A properties file of another name is not the settings file.
        Files.writeString(root.resolve("other.properties"), SETTINGS);
        assertEquals("housekeepJob.properties設定ファイル存在しない",
                assertThrows(RuntimeException.class, this::init).getMessage());

        String[] keys = {"projectId", "region", "templateLocation", "jobNamePrefix"};
        // The loop below puts the file under WEB-INF/classes, while the second test puts it under
        // WEB-INF, so init must find it in either place.
        Path file = Files.createDirectories(root.resolve("WEB-INF/classes")).resolve("housekeepJob.properties");
        for (int i = 0; i < keys.length; i++) {
            // Blank for the even keys, missing for the odd ones.
            Files.writeString(file, SETTINGS.replaceAll("(?m)^" + keys[i] + "\\s*=.*$", i % 2 == 0 ? keys[i] + "=" : ""));
            assertEquals(keys[i] + "未設定", assertThrows(RuntimeException.class, this::init).getMessage());
        }
    }

    @Test
    void launchesTheTemplateAndLogsTheJobId() throws Exception {
        // The surefire fork points the credentials at the stand-in; the Dataflow API goes there too.
        String host = System.getenv("GCE_METADATA_HOST");
        // GCE_METADATA_HOST must hold host:port; the text after the colon becomes the stub's port
        // argument.
        Process stub = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/GoogleCloudStub.java", host.substring(host.indexOf(':') + 1))
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        List<String> logged = new ArrayList<>();
        // Collects the messages from the servlet's logger so the job id can be checked later.
        Logger.getLogger(HouseKeepServlet.class.getName()).addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                logged.add(record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        try (BufferedReader out = new BufferedReader(new InputStreamReader(stub.getInputStream(), StandardCharsets.UTF_8))) {
            // Blocks until the stub prints its first line, which it does only after binding the
            // port, so the servlet never calls a server that isn't ready.
            assertEquals("GoogleCloudStub listening on " + host, out.readLine());
            Path file = Files.createDirectories(root.resolve("WEB-INF")).resolve("housekeepJob.properties");
            Files.writeString(file, SETTINGS + "rootUrl= http://" + host + "/ \n");

            HouseKeepServlet servlet = init();
            // init leaves no handle open on the settings file.
            String settingsPath = file.toRealPath().toString();
            // Each entry in /proc/self/fd links to a file this process holds open, and
            // getCanonicalPath resolves that link (Linux only).
            for (File fd : new File("/proc/self/fd").listFiles()) {
                assertNotEquals(settingsPath, fd.getCanonicalPath());
            }
            // Null request and response, so doGet must not touch either.
            servlet.doGet(null, null);

            String launch = out.readLine();
            // The jobName prefix is the trimmed "housekeep-", followed by three digit groups of
            // lengths 8, 6 and 3; validateOnly comes from the query string.
            assertTrue(launch.matches("launch project=my-project location=asia-northeast1"
                    + " gcsPath=gs://bucket/templates/housekeep validateOnly=false"
                    + " jobName=housekeep-\\d{8}-\\d{6}-\\d{3} parameters=\\{\"streaming\":\"false\"\\} id=.+"), launch);
            // Adding 4 skips " id=" so only the id remains.
            assertTrue(logged.contains("JobId:" + launch.substring(launch.indexOf(" id=") + 4)), logged.toString());
        } finally {
            // Runs even when an assertion fails, so the stub process never outlives the test.
            stub.destroy();
        }
    }

    private HouseKeepServlet init() throws ServletException {
        ServletContext context = mock(ServletContext.class);
        when(context.getRealPath("/")).thenReturn(root.toString());
        ServletConfig config = mock(ServletConfig.class);
        when(config.getServletContext()).thenReturn(context);
        HouseKeepServlet servlet = new HouseKeepServlet();
        servlet.init(config);
        return servlet;
    }
}
