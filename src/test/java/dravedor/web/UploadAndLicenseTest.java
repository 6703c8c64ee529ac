/*
 * Tests the /web/art/upload endpoints and /web/art/market/licenseInfo against a temporary resource
 * directory. The directory is named by the system property dravedor.resource-dir, which is set
 * before the first test and cleared after the last, and which FrameworkEnvironment reads ahead of
 * application.properties. Uploads are expected under its tmp folder and licences under its license
 * folder. Image uploads answer with uploaded, fileName, url and error, and file uploads answer
 * with code and result.
 */
package dravedor.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import dravedor.osclass.ResultUtil;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class UploadAndLicenseTest {

    @TempDir
    static Path resourceDir;

    @Autowired
    private TestRestTemplate rest;

    @BeforeAll
    static void pointTheResourceDirAtATemporaryFolder() {
        System.setProperty("dravedor.resource-dir", resourceDir.toString());
    }

    @AfterAll
    static void restoreTheResourceDir() {
        System.clearProperty("dravedor.resource-dir");
    }

    /**
     * Builds a multipart form with one part named upload, holding the UTF-8 bytes of a fixed text,
     * the given file name in its Content-Disposition and the given content type, then parses the
     * answer as a JSON object.
     */
    private JSONObject upload(String job, String fileName, MediaType contentType) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentDispositionFormData("upload", fileName);
        headers.setContentType(contentType);
        MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        form.add("upload", new HttpEntity<>("内容".getBytes(StandardCharsets.UTF_8), headers));
        return JSON.parseObject(rest.postForObject("/web/art/upload/" + job, form, String.class));
    }

    @Test
    void imageIsSavedUnderANewNameAndOtherTypesAreRefused() throws IOException {
        JSONObject saved = upload("image", "photo.png", MediaType.IMAGE_PNG);
        assertEquals(1, saved.getIntValue("uploaded"));
        assertTrue(saved.getString("fileName").endsWith(".png"));
        // The returned url is relative to the tmp folder of the resource directory.
        assertTrue(Files.isRegularFile(resourceDir.resolve("tmp").resolve(saved.getString("url"))));

        // A GIF is refused with uploaded 0 and a message naming its content type, and nothing is
        // written. The count keeps only regular files, so the time folder that the file test
        // creates under tmp does not count.
        JSONObject refused = upload("image", "photo.gif", MediaType.IMAGE_GIF);
        assertEquals(0, refused.getIntValue("uploaded"));
        assertEquals("不支持的图片类型【image/gif】", refused.getJSONObject("error").getString("message"));
        try (Stream<Path> files = Files.list(resourceDir.resolve("tmp"))) {
            assertEquals(1, files.filter(Files::isRegularFile).count());
        }
    }

    @Test
    void fileIsSavedUnderATimeFolderWithoutItsClientPath() throws IOException {
        // The client name carries a parent-directory path. The answer keeps only report.txt under
        // a folder of digits, so the file is written inside tmp.
        JSONObject saved = upload("file", "../docs/report.txt", MediaType.TEXT_PLAIN);
        assertEquals(0, saved.getIntValue("code"));
        String path = saved.getString("result");
        assertTrue(path.matches("\\d+/report\\.txt"), path);
        assertEquals("内容", Files.readString(resourceDir.resolve("tmp").resolve(path)));

        // A form with no upload part gives exactly the error result that ResultUtil.errorResult
        // builds for the expected text.
        assertEquals(ResultUtil.errorResult("上传错误"),
                rest.postForObject("/web/art/upload/file", new LinkedMultiValueMap<>(), String.class));
    }

    @Test
    void licenseInfoGivesTheFrameworkLicenceWithTheStandInsRefusal() throws IOException {
        // LicenseManager looks for the licence by name as license/framework.json under the
        // resource directory.
        Path license = resourceDir.resolve("license/framework.json");
        Files.createDirectories(license.getParent());
        Files.writeString(license, "{\"customer\":\"示例客户\",\"doc\":\"说明\",\"id\":\"L-1\",\"licenseType\":\"TRIAL\","
                + "\"licensingItems\":[\"security\"],\"project\":\"ERP\",\"signature\":\"c2lnbg==\"}");
        // The endpoint renames fields: licenseType comes back as type, licensingItems as items in
        // JSON array text, and project under the key peoject. The status is INVALID because
        // LicenseManager sets that on every licence it gives.
        JSONObject info = JSON.parseObject(rest.getForObject("/web/art/market/licenseInfo", String.class));
        assertEquals("示例客户", info.getString("customer"));
        assertEquals("说明", info.getString("doc"));
        assertEquals("L-1", info.getString("id"));
        assertEquals("TRIAL", info.getString("type"));
        assertEquals("[\"security\"]", info.getString("items"));
        assertEquals("ERP", info.getString("peoject"));
        assertEquals("c2lnbg==", info.getString("signature"));
        assertEquals("INVALID", info.getString("status"));
    }
}
