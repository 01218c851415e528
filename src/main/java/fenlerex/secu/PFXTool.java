/*
 * Loads the client certificate once. getPFXInfo() reads the file path and password from
 * configuration, opens a PKCS12 key store and caches the resulting PFXInfo in a static field.
 */
package fenlerex.secu;

import fenlerex.Configuration;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.util.Enumeration;

import org.apache.log4j.Logger;

public class PFXTool {
	private static Logger logger = Logger.getLogger(PFXTool.class);
	private static PFXInfo pfxInfo = null;
	private static String errorInfo = "";
	
	public static PFXInfo getPFXInfo(){
		// Any non-null result is cached, including one that carries only failure text, so a failed
		// load is not retried.
		if(pfxInfo==null){
			String cerFilePath = Configuration.getString("certificate.cerFile");
			String cerPassword = Configuration.getString("certificate.key");
			pfxInfo = getPrivateKey(cerFilePath,cerPassword);
		}
		return pfxInfo;
	}
	
	private static PFXInfo getPrivateKey(String cerFilePath, String cerPassword) {
		PFXInfo pfxInfo = new PFXInfo();
		try {
			// With an empty path or password nothing is loaded and the keys stay null; only the
			// status text is set.
			if (!cerFilePath.equals("") && !cerPassword.equals("")) {
				// 获取密钥库实例
				KeyStore ks = KeyStore.getInstance("PKCS12");
				// 打开证书文件
				InputStream is = Configuration.getConfigInputSteam(cerFilePath);
				// 校验密码
				char[] password = cerPassword.toCharArray();
				// 加载证书
				ks.load(is, password);
				// 关闭打开的证书
				is.close();

				// 这里只加载第1个证书
				Enumeration<String> aliases = ks.aliases();
				// Only the first alias is used, and its private key is read with the store
				// password.
				String keyAlias = null;
				if (aliases.hasMoreElements()) {
					keyAlias = aliases.nextElement();
				}

				// 获得证书
				Certificate cert = ks.getCertificate(keyAlias);
				// 获取私钥
				PrivateKey prikey = (PrivateKey) ks.getKey(keyAlias, password);
				PublicKey pubkey = cert.getPublicKey();

				pfxInfo.setCert(cert);
				pfxInfo.setPrikey(prikey);
				pfxInfo.setPubkey(pubkey);

				errorInfo = "读取证书"+cerFilePath+"成功.";
			}
			else{
				errorInfo = "证书文件不存，证书密码不对，读取失败";
			}
		} catch (Exception e) {
			// Failures are reported through errorInfo rather than thrown, and are logged at info
			// level just like the success text.
			errorInfo = "读取证书"+cerFilePath+"失败："+e.getMessage();
		}
		logger.info(errorInfo);
		pfxInfo.setErrorInfo(errorInfo);
		return pfxInfo;
	}
}
