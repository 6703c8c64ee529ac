/*
 * Two upload endpoints under art/upload save multipart files below the tmp folder of the framework
 * resource directory and create that folder on demand. Image uploads accept only JPEG and PNG
 * content types and are saved under a random UUID name. They reply with uploaded, fileName, url or
 * error. File uploads go into a new folder named by the current millisecond time and reply through
 * ResultUtil with the path relative to tmp.
 */
package dravedor.web.controller;

import com.alibaba.fastjson.JSONObject;

import dravedor.erp.framework.core.FrameworkEnvironment;
import dravedor.osclass.ResultUtil;

import java.io.File;
import java.util.UUID;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * 文件上传 ，支持文件、图片上传
 */
@RestController
@RequestMapping("art/upload")
public class FileUploadController {
	/**
	 * 上传图片，仅支持jpg，png格式
	 */
	@RequestMapping("/image")
	public String imageUpload(MultipartFile upload) {
		JSONObject result = new JSONObject();

		try {

			// 第一步，基础环境初始化
			String tmppath = FrameworkEnvironment.getResourceDir() + "/tmp";
			File tmpDir = new File(tmppath);
			if (!tmpDir.exists())
				tmpDir.mkdirs();
			String suffix = null;
			// 第二步，校验文件类型
			String contentType = upload.getContentType();
			// The choice rests on the declared content type alone: image/jpeg gives suffix jpg and
			// image/png gives png.
			if ("image/jpeg".equals(contentType)) {
				suffix = "jpg";
			} else if ("image/png".equals(contentType)) {
				suffix = "png";
			} else {
				// Any other type returns uploaded 0 with an error message, and nothing is written.
				result.put("uploaded", 0);
				JSONObject error = new JSONObject();
				error.put("message", new StringBuilder().append("不支持的图片类型【").append(contentType).append("】").toString());
				result.put("error", error);
				return result.toJSONString();
			}
			// 第三步，保存文件
			String imageName = new StringBuilder().append(UUID.randomUUID().toString()).append(".").append(suffix)
					.toString();
			// The UUID name keeps uploads from colliding, and url carries the same bare name as
			// fileName.
			upload.transferTo(new File(tmpDir, imageName));
			result.put("uploaded", 1);
			result.put("fileName", imageName);
			result.put("url", imageName);
		} catch (Exception e) {
			// Any exception during saving becomes uploaded 0, with the exception's localized
			// message.
			result.put("uploaded", 0);
			JSONObject error = new JSONObject();
			error.put("message", new StringBuilder().append("上传图片失败:").append(e.getLocalizedMessage()).toString());
			result.put("error", error);
		}
		return result.toJSONString();
	}

	/**
	 * 接收上传文件，保存到文件中
	 */
	@RequestMapping("/file")
	public String fileUpload(MultipartFile upload) {

		// 第一步，基础环境初始化
		String tmppath = FrameworkEnvironment.getResourceDir() + "/tmp";
		File tmpDir = new File(tmppath);
		if (!tmpDir.exists())
			tmpDir.mkdirs();
		String path = "";
		if (upload != null) {
			try {
				// 取当前系统时间作为文件目录名字
				String timestamp = new StringBuilder().append(System.currentTimeMillis()).toString();

				// For example, at time 123456 a file a.txt is stored as tmp/123456/a.txt and the
				// reply path is 123456/a.txt.
				File dir = new File(
						new StringBuilder().append(tmppath).append("/").append(timestamp).append("/").toString());
				if (!dir.isDirectory())
					dir.mkdirs();
				// 只取文件名部分，去掉客户端提供的路径
				String originalName = upload.getOriginalFilename();
				// getName keeps only the last path segment, so dir/a.txt becomes a.txt. A null
				// name stays null and is appended as the text null.
				String fileName = originalName == null ? null : new File(originalName).getName();
				// 保存文件
				upload.transferTo(new File(new StringBuilder().append(tmppath).append("/").append(timestamp).append("/")
						.append(fileName).toString()));

				path = new StringBuilder().append(timestamp).append("/").append(fileName).toString();

			} catch (Exception e) {
				// A failed save prints the stack trace and returns an error result instead of a
				// path.
				e.printStackTrace();
				return ResultUtil.errorResult("上传错误");
			}
		} else {
			// With no upload the tmp folder may already exist, but no timestamp folder is made.
			return ResultUtil.errorResult("上传错误");
		}
		return ResultUtil.successResult(path);
	}

}
