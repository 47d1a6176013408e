/*
 * Launches a batch Dataflow job from a stored template each time a GET arrives. init runs first:
 * it walks the deployed web app directory for files ending in "properties", loads each one named
 * housekeepJob.properties into the configuration fields, and builds one Dataflow client with
 * application default credentials. doGet then uses those fields and that shared client to send a
 * launch request and logs the new job's id. Configuration and setup failures stop initialisation
 * with an exception, and launch failures surface to the container as RuntimeException.
 */
package jp.co.allatia.dataflow.housekeep;

import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.googleapis.javanet.GoogleNetHttpTransport;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.dataflow.Dataflow;
import com.google.api.services.dataflow.model.LaunchTemplateParameters;
import com.google.api.services.dataflow.model.LaunchTemplateResponse;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.GeneralSecurityException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

@WebServlet(name = "AllatiaDataFlowHouseKeep", value = "/allatia-dataflow-housekeep")
public class HouseKeepServlet extends HttpServlet {


    private static final long serialVersionUID = 1342260294813502705L;
    private static final Logger log = Logger.getLogger(HouseKeepServlet.class.getName());
    private static final String JOB_PROPERTIES_NAME = "housekeepJob.properties";
    /**
     * Configuration fields are filled by init from the properties file and are only read
     * afterwards by doGet.
     */
    private String projectid;
    private String location;
    private String template;
    private String jobname;
    private String rooturl;
    private Dataflow dataflowService;


    /* (non-Javadoc)
     * @see javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    @Override
    public void doGet(HttpServletRequest req, HttpServletResponse resp) {

        if (log.isLoggable(Level.INFO)) {
            log.info("housekeep servlet start");
        }

        // The template gets a single runtime parameter, streaming=false, so the job runs in batch
        // mode.
        LaunchTemplateParameters parameters = new LaunchTemplateParameters();
        Map<String, String> map = new HashMap<String, String>();
        map.put("streaming", "false");

        // A timestamp down to milliseconds is appended to the configured prefix, so each launch
        // gets a distinct name unless two requests land in the same millisecond.
        parameters.setJobName(jobname + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss-SSS")));
        parameters.setParameters(map);

        //リクエスト対象の各種設定を取得する
        Dataflow.Projects.Locations.Templates.Launch request;
        try {
            // The project and region come from init; the checked IOException is wrapped so doGet
            // needs no throws clause.
            request = dataflowService.projects()
                    .locations()
                    .templates()
                    .launch(projectid, location, parameters);
        } catch (IOException e2) {
            throw new RuntimeException(e2);
        }

        // The template path is the templateLocation property; validateOnly=false makes the service
        // really start the job rather than only check the request.
        request.setGcsPath(template);
        request.setValidateOnly(false);
        LaunchTemplateResponse response;
        try {
            response = request.execute();
        } catch (IOException e2) {
            throw new RuntimeException(e2);
        }
        if (log.isLoggable(Level.INFO)) {
            // The response is used only for this log line; nothing is written to resp.
            log.info("JobId:" + response.getJob().getId());
        }

    }

    @Override
    public void init(ServletConfig config) throws ServletException {

        // Calling super keeps the config reachable through getServletConfig.
        super.init(config);

        //配置場所からjobプロパティファイルを探して設定を取得する
        String path = config.getServletContext().getRealPath("/");
        List<File> listFiles = Lists.newArrayList();
        // Collects every candidate file under the web app's real root path, at any depth.
        getAllFileName(path, listFiles);
        boolean hasSetFile = false;
        for (File file : listFiles) {

            // Only files with exactly this name are loaded; other properties files are skipped.
            if (file.getName().equals(HouseKeepServlet.JOB_PROPERTIES_NAME)) {
                hasSetFile = true;
            }else {
                continue;
            }

            //内部変数に設定
            Properties properties = new Properties();

            // The reader decodes the file as UTF-8, whereas Properties.load on a raw stream would
            // use ISO-8859-1.
            try (InputStreamReader reader = new InputStreamReader(new FileInputStream(file), "utf-8")) {
                properties.load(reader);
            } catch (IOException e1) {
                throw new ServletException(e1);
            }
            // ObjectUtils.toString turns a missing key into "", so an absent key and an empty
            // value are both rejected.
            if (StringUtils.isEmpty(ObjectUtils.toString(properties.get("projectId")))) {
                throw new RuntimeException("projectId未設定");
            }
            if (StringUtils.isEmpty(ObjectUtils.toString(properties.get("region")))) {
                throw new RuntimeException("region未設定");
            }
            if (StringUtils.isEmpty(ObjectUtils.toString(properties.get("templateLocation")))) {
                throw new RuntimeException("templateLocation未設定");
            }
            if (StringUtils.isEmpty(ObjectUtils.toString(properties.get("jobNamePrefix")))) {
                throw new RuntimeException("jobNamePrefix未設定");
            }
            // Values are trimmed before use, rootUrl is optional and other keys are ignored; if
            // several matching files exist, the one read last wins for each key.
            for (Object key : properties.keySet()) {
                String value = properties.getProperty(key.toString()).trim();
                if ("projectId".equals(key.toString())) {
                    projectid = value;
                } else if ("region".equals(key.toString())) {
                    location = value;
                } else if ("templateLocation".equals(key.toString())) {
                    template = value;
                } else if ("jobNamePrefix".equals(key.toString())) {
                    jobname = value;
                } else if ("rootUrl".equals(key.toString())) {
                    rooturl = value;
                }
            }
        }

        //warにjobプロパティがない場合、エラー
        if (!hasSetFile) {
            // Checked after the loop so that a match anywhere in the tree counts.
            throw new RuntimeException("housekeepJob.properties設定ファイル存在しない");
        }

        //dataflow初期化
        GoogleCredential credential;
        try {
            // Application default credentials are scoped for Compute and Cloud Platform access
            // before building the client.
            credential = GoogleCredential.getApplicationDefault()
                    .createScoped(
                            Arrays.asList(
                                    new String[]{"https://www.googleapis.com/auth/compute",
                                            "https://www.googleapis.com/auth/cloud-platform",
                                            "https://www.googleapis.com/auth/compute.readonly",
                                            "https://www.googleapis.com/auth/userinfo.email"}));
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }

        HttpTransport httpTransport;
        try {
            httpTransport = GoogleNetHttpTransport.newTrustedTransport();
        } catch (GeneralSecurityException | IOException e) {
            throw new RuntimeException(e);
        }
        // Create Dataflow factory
        JsonFactory jsonFactory = JacksonFactory.getDefaultInstance();

        // The project id doubles as the client's application name.
        Dataflow.Builder builder =
                new Dataflow.Builder(httpTransport, jsonFactory, credential).setApplicationName(projectid);
        // Optional rootUrl: the Dataflow API's address; Google's own when it is not set.
        if (StringUtils.isNotEmpty(rooturl)) {
            builder.setRootUrl(rooturl);
        }
        // The client is built once here and shared by every later doGet call.
        this.dataflowService = builder.build();
    }

    /**
     * Recursive depth-first walk that appends matching files to the caller's list.
     */
    private void getAllFileName(String path, List<File> listFiles) {
        File file = new File(path);
        File files[] = file.listFiles();
        for (File f : files) {
            if (f.isDirectory()) {
                getAllFileName(f.getAbsolutePath(), listFiles);
            } else {
                // Matches names whose last 10 characters are "properties":
                // "housekeepJob.properties" has 23 characters, so substring(13, 23) is checked;
                // the length test keeps the start index from going negative.
                if (f.getName().length() >= 10 && "properties".equals(f.getName().substring(f.getName().length() - 10, f.getName().length()))) {
                    listFiles.add(f);
                }
            }
        }
    }
}
