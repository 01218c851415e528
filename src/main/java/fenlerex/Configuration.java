/*
 * Loads asclient.xml once, on first use of the class, into a flat settings map and a list of
 * server entries, then serves typed lookups from them. The file is read from the working directory
 * or, failing that, the classpath root. Errors never propagate: they are logged, their text is
 * stored in info, and lookups fall back to an empty string, zero or a caller default.
 */
package fenlerex;

import fenlerex.pool.ServerInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * 配置文件读取
 *
 */
public class Configuration {
	public static String info=null;
    private static Logger logger = Logger.getLogger(Configuration.class);
    /**
     * Keys are category.item; for example, item poolSwitch under category pool gives
     * pool.poolSwitch. A value is null when the value attribute is absent.
     */
    private static Map<String, String> items = new HashMap<String, String>();
    private static List<ServerInfo> severInfos = new ArrayList<ServerInfo>();
    private static String CONFIG_FILE_NAME = "asclient.xml";


    static {
        loadConfig();
    }


    private static InputStream getFileInputStream(String filePath) throws Exception {
        return new FileInputStream(new File(filePath));
    }

    private static InputStream getInnerFileInputStream(String fileName) throws Exception {      
        return Configuration.class.getResourceAsStream("/" + fileName);        
    }

    /**
     * With user.dir /app the first try is /app/asclient.xml. If opening it throws, the classpath
     * resource /asclient.xml is used, and an exception naming both places is thrown only if
     * neither exists.
     */
    public static InputStream getConfigInputSteam(String fileName) throws Exception {
        String path = System.getProperty("user.dir");
        try {
            return getFileInputStream(path + "/" + fileName);
        } catch (Exception e) {
            InputStream is = getInnerFileInputStream(fileName);
            if (is == null) {
                throw new Exception(path + "或classes目录下" + fileName + "文件不存在");
            } else {
                return is;
            }
        }
    }

    @SuppressWarnings({"unchecked"})
    protected static void loadConfig() {
        try {
            InputStream is = getConfigInputSteam(CONFIG_FILE_NAME);
            SAXReader reader = new SAXReader();
            // 不解析外部实体和外部DTD
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            Document document = reader.read(is);

            Element systemElement = document.getRootElement();

            // <category name=""/><category name=""/>
            List catList = systemElement.elements("category");
            Iterator catIter = catList.iterator();
            while (catIter.hasNext()) {
                Element catElement = (Element) catIter.next();
                String catName = catElement.attributeValue("name");
                // Categories without a name are skipped along with all their items.
                if (StringHelper.isEmpty(catName)) {
                    continue;
                }

                List itemList = catElement.elements("item");
                Iterator itemIter = itemList.iterator();
                while (itemIter.hasNext()) {
                    Element itemElement = (Element) itemIter.next();
                    String itemName = itemElement.attributeValue("name");
                    String value = itemElement.attributeValue("value");
                    // Items with an empty name are dropped; a repeated key keeps the value read
                    // last.
                    if (!StringHelper.isEmpty(itemName)){
                        items.put(catName + "." + itemName, value);
                    }
                }
            }


            List serversList = systemElement.elements("Servers");
            Iterator serversIter = serversList.iterator();
            while (serversIter.hasNext()) {
                Element serverElements = (Element) serversIter.next();
                List serverList = serverElements.elements("Server");
                Iterator serverIter = serverList.iterator();
                while (serverIter.hasNext()) {
                    Element itemElement = (Element) serverIter.next();
                    String arName = itemElement.attributeValue("name");
                    ServerInfo info = new ServerInfo();
                    // The entry is added before its fields are set, so a Server with no recognised
                    // items still appears. Item names other than ip, port, minNum and maxNum are
                    // ignored, and non-numeric numbers become 0 through toInt.
                    severInfos.add(info);
                    info.setName(arName);
                    List itemList = itemElement.elements("item");
                    Iterator itemIter = itemList.iterator();
                    while (itemIter.hasNext()) {
                        Element subItem = (Element) itemIter.next();
                        String name = subItem.attributeValue("name");
                        String value = subItem.attributeValue("value");
                        if ("ip".equals(name)) {
                            info.setIp(value);
                        } else if ("port".equals(name)) {
                            info.setPort(toInt(value));
                        } else if ("minNum".equals(name)) {
                            info.setMinNum(toInt(value));
                        } else if ("maxNum".equals(name)) {
                            info.setMaxNum(toInt(value));
                        }

                    }

                }
            }


        } catch (Exception ex) {
            // Any failure stops parsing where it happened; settings and servers read before it
            // stay loaded.
            ex.printStackTrace();
            info =ex.getMessage();
            logger.error(ex.getMessage());
        }
    }

   
    /**
     * A missing key or null value reads as the empty string, never null.
     */
    public static String getString(String name) {
        String value = items.get(name);
        if (value != null) {
            return value;
        }
        return "";
    }

    public static String getString(String name, String defaultValue) {
        String value = getString(name);
        if (StringHelper.isEmpty(value)) {
            return defaultValue;
        }
        return value;
    }

    /**
     * A missing key reads as "", fails to parse, returns 0 and records a not-found message in
     * info. A non-numeric value such as "5s" also returns 0, with a not-numeric message. Either
     * way info is overwritten, even when the caller then falls back to a default.
     */
    public static int getInt(String name) {
    	String value=null;
        try {
            value = getString(name);
            return Integer.parseInt(value);
        } catch (Exception ex) {
        	if(value!=null&&!"".equals(value)){
        		info =name+"="+value+"值非数字型";
        	}else{
        		info =name+"没取到值,或"+CONFIG_FILE_NAME+"文件未找到";
        	}
        	logger.error(info);
            return 0;
        }
    }
    
    /**
     * Same rule for raw server values: null or empty gives 0 with a file-not-found message, and
     * other unparseable text gives 0 with a not-numeric message.
     */
    public static int toInt(String value){
		try { 
		   return Integer.parseInt(value);
		} catch (Exception ex) {
			if(value!=null&&!"".equals(value)){
		    	info =value+"值非数字型";
		    }else{
		    	info =CONFIG_FILE_NAME+"文件未找到";
		    }
			logger.error(info);
			return 0;
		}
    }

    /**
     * Zero counts as unset, so an explicit 0 also yields the default: pool.serverCheckTime of 0 or
     * absent gives 5000 in ASClientFactory2.
     */
    public static int getInt(String name, int defaultValue) {
        int value = getInt(name);
        if (value == 0) {
            return defaultValue;
        }
        return value;
    }

    /**
     * True only for "true" in any letter case; a missing key gives "" and so false.
     */
    public static boolean getBoolean(String name) {
        String value = getString(name);
        return Boolean.valueOf(value).booleanValue();
    }

   

    /**
     * Returns the list field itself, so changes made by callers are seen by everyone.
     */
    public static List<ServerInfo> getSeverInfos() {
        return severInfos;
    }

    public static void main(String args[]) {
        for (ServerInfo server : Configuration.getSeverInfos()) {
            System.out.println(server.getIp());
        }
        System.out.println(Configuration.getString("server.host"));
        System.out.println(Configuration.getInt("packet.type"));
        System.out.println(Configuration.getString("packet.key"));
        System.out.println(Configuration.getString("server.host"));
        System.out.println(Configuration.getString("server.port"));
    }
}
