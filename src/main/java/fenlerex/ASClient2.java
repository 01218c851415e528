package fenlerex;

import fenlerex.pool.ClientPool;
import fenlerex.pool.ServerInfo;
import fenlerex.secu.Base64;
import fenlerex.secu.MD5;
import fenlerex.secu.PFXInfo;
import fenlerex.secu.PFXTool;
import fenlerex.secu.RSAEncrypt;
import fenlerex.secu.SecurityHelper;
import fenlerex.util.DESHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterOutputStream;

import org.apache.log4j.Logger;

public class ASClient2
{
  private static Logger logger = Logger.getLogger(ASClient2.class);
  private static final int DEFAULT_ERRORNO = -3;
  private static final int REQUEST_HEAD_LENGTH = 53;
  private static final int RESPONSE_HEAD_LENGTH = 45;
  private static final String SOH = "\u0001";
  private static final String STX = "\u0002";
  private int version;
  private int encrypt;
  private int deflate;
  private String host = "";
  private int port = 0;
  private int branch = 0;
  private int funcNo = 0;
  private int range = 0;
  private List<String> reqFieldList = new ArrayList();
  private List<String> reqValueList = new ArrayList();

  private int errorNo = -1;
  private String errorMsg = "调用失败";
  private String strAnsData = this.errorNo + SOH + this.errorMsg;
  private List<String> fieldList = new ArrayList();
  private List<Map> valueList = new ArrayList();

  private int position = -1;

  private long connectedTime;

  private long handedOutCount;

  private long handedOutSince;

  private boolean handedOut;

  private long clientID;

  private String serverName = "";

  private ClientPool clientPool;

  private Socket socket = null;

  private static final int status_error = -1;
  private static final int status_ok = 0;
  private static final int status_valid = 1;
  public int status = status_ok;

  public ASClient2(boolean b)
  {
    this.status = status_error;
  }

  public ASClient2() {
    this.connectedTime = System.currentTimeMillis();

    this.handedOutCount = 0L;

    this.handedOutSince = -1L;

    this.handedOut = false;

    if (Configuration.getSeverInfos().size() > 0) {
      ServerInfo info = Configuration.getSeverInfos().get(0);
      initSocket(info.getIp(), info.getPort());
      if (this.status == status_ok) {
        if (Configuration.getInt("certificate.switch") == 1)
          if (certificate())
            this.status = status_valid;
          else
            this.status = status_error;

        return;
      }
    }
    this.status = status_error;
  }

  public ASClient2(String host, int port) {
    this.connectedTime = System.currentTimeMillis();

    this.handedOutCount = 0L;

    this.handedOutSince = -1L;

    this.handedOut = false;
    initSocket(host, port);
    if (this.status == status_ok) {
      if (Configuration.getInt("certificate.switch") == 1)
        if (certificate())
          this.status = status_valid;
        else
          this.status = status_error;
    }
  }

  public ASClient2(String host, int port, long clientId, String serverName)
  {
    this.connectedTime = System.currentTimeMillis();

    this.handedOutCount = 0L;

    this.handedOutSince = -1L;

    this.handedOut = false;
    initSocket(host, port, clientId);
    this.serverName = serverName;
    if (this.status == status_ok) {
      if (Configuration.getInt("certificate.switch") == 1) {
        if (certificate()) {
          this.status = status_ok;
        } else {
          this.status = status_error;
        }
      }

      return;
    }
    this.status = status_error;
  }

  public void sendError(int errorNo, String errorInfo)
  {
    this.errorNo = errorNo;
    this.errorMsg = errorInfo;
    this.strAnsData = errorNo + SOH + errorInfo;
  }

  private void initSocket(String host, int port, long clientId) {
    initSocket(host, port);
    ASClientFactory2.clientId -= 1L;
    setClientID(clientId);
  }

  private void initSocket(String host, int port) {
    try {
      this.host = host;
      this.port = port;
      this.socket = new Socket(host, port);
      int socketTimeout = Configuration.getInt("pool.socketTimeout");
      socketTimeout = socketTimeout < 1 ? 5000 : socketTimeout;
      this.socket.setSoTimeout(socketTimeout);

      setClientID(ASClientFactory2.clientId++);
      this.status = status_ok;
    } catch (Exception e) {
      sendError(-1, "创建socket连接失败[" + host + "," + port + "]");
      this.status = status_error;
    }
  }

  public void disConnect()
  {
    try {
      this.socket.close();
    }
    catch (Exception e)
    {
      return;
    }
  }

  public String fieldByName(String name)
  {
    if ((this.position < 0) || (this.position >= this.valueList.size())) {
      return "";
    }
    Map valueMap = this.valueList.get(this.position);
    return (String)valueMap.get(name);
  }

  public boolean next()
  {
    if (this.valueList.size() == 0) {
      return false;
    }
    this.position += 1;
    if (this.position >= this.valueList.size()) {
      return false;
    }
    return true;
  }

  public void freePack()
  {
    this.branch = 0;
    this.funcNo = 0;
    this.range = 0;
    this.strAnsData = "";
    this.reqFieldList.clear();
    this.reqValueList.clear();

    this.errorNo = 0;
    this.errorMsg = "";
    this.fieldList.clear();
    this.valueList.clear();
    this.position = -1;
  }

  public String getBuffer()
  {
    return this.strAnsData;
  }

  public int getErrorNo() {
    return this.errorNo;
  }

  public String getErrorMsg() {
    return this.errorMsg;
  }

  public String getFieldName(short field) {
    int num = this.fieldList.size();
    if ((num < 0) || (field >= num)) {
      return "";
    }
    return this.fieldList.get(field);
  }

  public int getFieldNum() {
    return this.fieldList.size();
  }

  public void sendReceive()
  {
    if (this.status == status_error) {
      return;
    }
    if (this.range != this.reqFieldList.size()) {
      this.errorNo = DEFAULT_ERRORNO;
      this.errorMsg = "请求字段数量不足";
      return;
    }
    if (this.range != this.reqValueList.size()) {
      this.errorNo = DEFAULT_ERRORNO;
      this.errorMsg = "请求值数量不足";
      return;
    }
    try {
      StringBuilder builder = new StringBuilder();

      if (this.range > 0) {
        for (int i = 0; i < this.reqFieldList.size(); i++) {
          builder.append(this.reqFieldList.get(i)).append(SOH);
        }
        builder.append(STX);
        for (int i = 0; i < this.reqValueList.size(); i++) {
          builder.append(this.reqValueList.get(i)).append(SOH);
        }
        builder.append(STX);
      }

      byte[] data = builder.toString().getBytes("GBK");
      int mingwenLength = 0;
      if (this.deflate == 1) {
        data = deflate(data);
      }
      if (this.encrypt == 1) {
        mingwenLength = data.length;

        data = DESHelper.encrypt(data);
      }

      ByteBuffer bBuffer = ByteBuffer.allocate(REQUEST_HEAD_LENGTH + data.length);

      bBuffer.order(ByteOrder.LITTLE_ENDIAN);
      bBuffer.put((byte)'C').put((byte)'J');
      bBuffer.putInt(this.version);
      bBuffer.putInt(0);
      bBuffer.put((byte)this.encrypt);
      bBuffer.put((byte)this.deflate);
      bBuffer.put((byte)2);
      bBuffer.putInt(this.funcNo);
      bBuffer.putInt(this.branch);
      bBuffer.putInt(data.length);
      bBuffer.putInt(0);
      bBuffer.putInt(0);
      bBuffer.putInt(0);
      bBuffer.putInt(mingwenLength);
      bBuffer.putInt(123);
      bBuffer.putInt(123);
      bBuffer.putInt(123);

      bBuffer.put(data);
      bBuffer.flip();
      OutputStream outStream = this.socket.getOutputStream();
      outStream.write(bBuffer.array());
      outStream.flush();

      InputStream inStream = this.socket.getInputStream();

      byte[] recHeadBuffer = new byte[RESPONSE_HEAD_LENGTH];

      readFixedLenToBuffer(inStream, recHeadBuffer);

      ByteBuffer receiveBuf = ByteBuffer.wrap(recHeadBuffer);
      receiveBuf.order(ByteOrder.LITTLE_ENDIAN);
      receiveBuf.position(10);
      int encrypt = receiveBuf.get();
      int deflate = receiveBuf.get();
      receiveBuf.get();
      int length = receiveBuf.getInt();
      receiveBuf.getInt();
      receiveBuf.getInt();
      receiveBuf.getInt();
      int plainLength = receiveBuf.getInt();

      byte[] bodyBuffer = readBody(inStream, length);
      byte[] mingwen = null;

      if (encrypt == 1) {
        bodyBuffer = DESHelper.decrypt(bodyBuffer);
      }
      if ((encrypt == 1) && (deflate == 1)) {
        if ((plainLength < 0) || (plainLength > bodyBuffer.length)) {
          throw new Exception("读取数据出错，不正确的数据长度");
        }
        mingwen = new byte[plainLength];
        System.arraycopy(bodyBuffer, 0, mingwen, 0, plainLength);
        mingwen = inflate(mingwen);
      }
      else if (deflate == 1) {
        bodyBuffer = inflate(bodyBuffer);
      }
      if ((encrypt == 1) && (deflate == 1))
        this.strAnsData = new String(mingwen, "GBK");
      else {
        this.strAnsData = new String(bodyBuffer, "GBK");
      }
      String[] rowArray = this.strAnsData.split(STX);
      if (rowArray.length > 0) {
        String resultStr = rowArray[0];
        String[] colArray = resultStr.split(SOH);
        if (colArray.length == 2) {
          this.errorNo = Integer.parseInt(colArray[0]);
          this.errorMsg = colArray[1];
        }
      }
      if (rowArray.length >= 3) {
        String fieldStr = rowArray[1];
        String[] fieldArray = fieldStr.split(SOH);
        for (int i = 0; i < fieldArray.length; i++) {
          this.fieldList.add(fieldArray[i]);
        }
        for (int i = 2; i < rowArray.length; i++) {
          Map valueMap = new HashMap();
          String valueStr = rowArray[i];
          String[] valueArray = valueStr.split(SOH);
          for (int n = 0; n < valueArray.length; n++) {
            valueMap.put(fieldArray[n], valueArray[n]);
          }
          this.valueList.add(valueMap);
        }

        this.position = -1;
      }
    }
    catch (Exception x)
    {
      freePack();
      String info = "调用失败:" + x.getMessage();
      sendError(-1, info);
      logger.error(info);
    }
  }

  public boolean sendHeartBeat()
  {
    ByteBuffer bBuffer = ByteBuffer.allocate(REQUEST_HEAD_LENGTH);

    bBuffer.order(ByteOrder.LITTLE_ENDIAN);
    bBuffer.put((byte)'C').put((byte)'J');
    bBuffer.putInt(this.version);
    bBuffer.putInt(0);
    bBuffer.put((byte)this.encrypt);
    bBuffer.put((byte)this.deflate);
    bBuffer.put((byte)1);
    bBuffer.putInt(0);
    bBuffer.putInt(0);
    bBuffer.putInt(0);
    bBuffer.putInt(0);
    bBuffer.putInt(0);
    bBuffer.putInt(0);
    bBuffer.putInt(0);
    bBuffer.putInt(0);

    bBuffer.flip();
    try {
      OutputStream outStream = this.socket.getOutputStream();
      outStream.write(bBuffer.array());
      outStream.flush();

      InputStream inStream = this.socket.getInputStream();

      byte[] recHeadBuffer = new byte[RESPONSE_HEAD_LENGTH];

      readFixedLenToBuffer(inStream, recHeadBuffer);

      ByteBuffer receiveBuf = ByteBuffer.wrap(recHeadBuffer);
      receiveBuf.order(ByteOrder.LITTLE_ENDIAN);
      receiveBuf.position(10);
      int encrypt = receiveBuf.get();
      int deflate = receiveBuf.get();
      receiveBuf.get();
      int length = receiveBuf.getInt();
      receiveBuf.getInt();
      receiveBuf.getInt();
      receiveBuf.getInt();
      int plainLength = receiveBuf.getInt();

      byte[] bodyBuffer = readBody(inStream, length);
      byte[] mingwen = null;

      if (encrypt == 1) {
        bodyBuffer = DESHelper.decrypt(bodyBuffer);
      }
      if ((encrypt == 1) && (deflate == 1)) {
        if ((plainLength < 0) || (plainLength > bodyBuffer.length)) {
          throw new Exception("读取数据出错，不正确的数据长度");
        }
        mingwen = new byte[plainLength];
        System.arraycopy(bodyBuffer, 0, mingwen, 0, plainLength);
        mingwen = inflate(mingwen);
      }
      else if (deflate == 1) {
        bodyBuffer = inflate(bodyBuffer);
      }
      if ((encrypt == 1) && (deflate == 1))
        this.strAnsData = new String(mingwen, "GBK");
      else {
        this.strAnsData = new String(bodyBuffer, "GBK");
      }
      String[] rowArray = this.strAnsData.split(STX);
      if (rowArray.length > 0) {
        String resultStr = rowArray[0];
        String[] colArray = resultStr.split(SOH);
        if (colArray.length == 2) {
          this.errorNo = Integer.parseInt(colArray[0]);
          this.errorMsg = colArray[1];
        }
      }
      if (rowArray.length >= 3) {
        String fieldStr = rowArray[1];
        String[] fieldArray = fieldStr.split(SOH);
        for (int i = 0; i < fieldArray.length; i++) {
          this.fieldList.add(fieldArray[i]);
        }

        for (int i = 2; i < rowArray.length; i++) {
          Map valueMap = new HashMap();
          String valueStr = rowArray[i];
          String[] valueArray = valueStr.split(SOH);
          for (int n = 0; n < valueArray.length; n++) {
            valueMap.put(fieldArray[n], valueArray[n]);
          }
          this.valueList.add(valueMap);
        }

        this.position = -1;
      }
      return true;
    } catch (Exception e) {
      logger.error("发送侦测包失败：" + e.getMessage());
    }
    return false;
  }

  protected void sendOnly()
  {
    if (this.range != this.reqFieldList.size()) {
      this.errorNo = DEFAULT_ERRORNO;
      this.errorMsg = "请求字段数量不足";
      return;
    }
    if (this.range != this.reqValueList.size()) {
      this.errorNo = DEFAULT_ERRORNO;
      this.errorMsg = "请求值数量不足";
      return;
    }
    StringBuilder builder = new StringBuilder();
    if (this.range > 0) {
      for (int i = 0; i < this.reqFieldList.size(); i++) {
        builder.append(this.reqFieldList.get(i)).append(SOH);
      }
      builder.append(STX);
      for (int i = 0; i < this.reqValueList.size(); i++) {
        builder.append(this.reqValueList.get(i)).append(SOH);
      }
      builder.append(STX);
    }

    byte[] data = builder.toString().getBytes(Charset.forName("GBK"));

    ByteBuffer bBuffer = ByteBuffer.allocate(REQUEST_HEAD_LENGTH + data.length);

    bBuffer.order(ByteOrder.LITTLE_ENDIAN);
    bBuffer.put((byte)'C').put((byte)'J');
    bBuffer.putInt(this.version);
    bBuffer.putInt(0);
    bBuffer.put((byte)this.encrypt);
    bBuffer.put((byte)this.deflate);
    bBuffer.put((byte)2);
    bBuffer.putInt(this.funcNo);
    bBuffer.putInt(this.branch);
    try {
      if (this.encrypt == 1) {
        data = decrypt(data);
      }
      if (this.deflate == 1) {
        data = inflate(data);
      }
      bBuffer.putInt(data.length);
      bBuffer.putInt(0);
      bBuffer.putInt(0);
      bBuffer.putInt(0);
      bBuffer.putInt(0);
      bBuffer.putInt(0);
      bBuffer.putInt(0);
      bBuffer.putInt(0);
      bBuffer.put(data);
      bBuffer.flip();
      OutputStream outStream = this.socket.getOutputStream();
      outStream.write(bBuffer.array());
      outStream.flush();
    }
    catch (Exception e)
    {
      freePack();
      String info = "调用失败:" + e.getMessage();
      sendError(-1, info);
      logger.error(info);
    }
  }

  public void setHead(int branch, int funcNo)
  {
    this.branch = branch;
    this.funcNo = funcNo;
  }

  public void setRange(int range) {
  }

  public void setValue(String value) {
    this.reqValueList.add(value);
  }

  public void setField(String field) {
    this.reqFieldList.add(field);
    this.range = this.reqFieldList.size();
  }

  public void put(String field, String value) {
    setField(field);
    setValue(value);
  }

  // Reads from the stream until the buffer is completely filled
  private void readFixedLenToBuffer(InputStream inStream, byte[] buffer) throws Exception
  {
    int count = 0;
    int remainLength = buffer.length;
    int bufLength = buffer.length;
    int readLength = 0;
    while (true)
    {
      if (((count = inStream.read(buffer, readLength, remainLength)) != -1) || 
        (readLength == bufLength)) {
        readLength += count;

        if (readLength == bufLength) {
          break;
        }
        remainLength = bufLength - readLength;
      }
      else {
        throw new Exception("读取数据出错，不正确的数据结束");
      }
    }
  }

  // Reads exactly length bytes from the stream, growing the buffer as data arrives
  private byte[] readBody(InputStream inStream, int length) throws Exception
  {
    if (length < 0) {
      throw new Exception("读取数据出错，不正确的数据长度");
    }
    byte[] chunk = new byte[8192];
    ByteArrayOutputStream bos = new ByteArrayOutputStream(Math.min(length, chunk.length));
    int remain = length;
    while (remain > 0) {
      int count = inStream.read(chunk, 0, Math.min(remain, chunk.length));
      if (count == -1) {
        throw new Exception("读取数据出错，不正确的数据结束");
      }
      bos.write(chunk, 0, count);
      remain -= count;
    }
    return bos.toByteArray();
  }

  // XORs the data with the MD5 digest of the configured packet key
  private byte[] decrypt(byte[] data) throws Exception
  {
    byte[] passwordBuffer = SecurityHelper.getMD5(Configuration.getString("packet.key"));
    int passwordLength = passwordBuffer.length;
    byte[] resultBuffer = new byte[data.length];
    int pos = 0;
    for (int i = 0; i < data.length; i++) {
      if (i % passwordLength == 0)
        pos = 0;
      byte dataByte = data[i];
      byte keyByte = passwordBuffer[(pos++)];
      resultBuffer[i] = (byte)(dataByte ^ keyByte);
    }
    return resultBuffer;
  }

  private byte[] deflate(byte[] data) throws IOException
  {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    DeflaterOutputStream zos = new DeflaterOutputStream(bos);
    zos.write(data);
    zos.close();
    data = bos.toByteArray();
    return data;
  }

  private byte[] inflate(byte[] bodyData) throws IOException
  {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    InflaterOutputStream zos = new InflaterOutputStream(bos);
    zos.write(bodyData);
    zos.close();
    bodyData = bos.toByteArray();
    return bodyData;
  }

  public String getHost()
  {
    return this.host;
  }

  public int getPort() {
    return this.port;
  }

  public void close3()
  {
    if (getSmallpool() != null)
      synchronized (getSmallpool().getSyncObj()) {
        freePack();
        setHandedOut(false);
        getSmallpool().getUsedSocketList().remove(this);
        getSmallpool().getUnsedSocketList().add(this);
        getSmallpool().getSyncObj().notify();
      }
  }

  public synchronized void closeInCheckUsedSocketListThread()
  {
    freePack();
    setHandedOut(false);
    if (getSmallpool() != null) {
      getSmallpool().getUsedSocketList().remove(this);
      getSmallpool().getUnsedSocketList().add(this);
      getSmallpool().getSyncObj().notify();
    }
  }

  public void closeAndRemove()
  {
    synchronized (getSmallpool().getSyncObj()) {
      freePack();
      disConnect();
      getSmallpool().getUsedSocketList().remove(this);
      getSmallpool().getSyncObj().notify();
    }
  }

  public synchronized void closeAndRemove2() {
    freePack();
    disConnect();
    if (getSmallpool() != null)
      getSmallpool().getUsedSocketList().remove(this);
  }

  public void close()
  {
    freePack();
    disConnect();
  }

  public long getConnectedTime()
  {
    return this.connectedTime;
  }

  protected void setConnectedTime(long connectedTime) {
    this.connectedTime = connectedTime;
  }

  protected boolean isHandedOut() {
    return this.handedOut;
  }

  public void setHandedOut(boolean handedOut) {
    this.handedOut = handedOut;
    if (handedOut) {
      this.handedOutCount += 1L;
      this.handedOutSince = System.currentTimeMillis();
    }
  }

  public long getHandedOutCount() {
    return this.handedOutCount;
  }

  public long getHandedOutSince() {
    return this.handedOutSince;
  }

  protected ClientPool getSmallpool() {
    return this.clientPool;
  }

  public void setSmallpool(ClientPool smallpool)
  {
    this.clientPool = smallpool;
  }

  public Long getClientID()
  {
    return this.clientID;
  }

  public void setClientID(Long clientID)
  {
    this.clientID = clientID;
  }

  private String sendCert(PFXInfo pfxInfo)
  {
    try
    {
      setHead(10, 10);

      setRange(3);

      setField("i_clt_cert");
      setValue(pfxInfo.getCert());

      setField("i_clt_session");
      setValue("456");

      setField("i_check_svr");
      setValue("0");

      sendReceive();

      String svr_session = "";
      if (next())
      {
        svr_session = fieldByName("svr_session");
      }
      logger.info("通过证书验证: serverName=" + this.serverName + " clientID=" + getClientID() + " funNo=10 i_clt_cert=" + pfxInfo.getCert() + " i_clt_session=456 i_check_svr=0");

      freePack();
      return svr_session;
    }
    catch (Exception e) {
      freePack();
    }return "";
  }

  public boolean certificate()
  {
    PFXInfo pfxInfo = PFXTool.getPFXInfo();
    if (pfxInfo.getPubkey() == null) {
      sendError(-1, pfxInfo.getErrorInfo());
      return false;
    }
    String svrSession = sendCert(pfxInfo);
    String info = "";
    if (!"".equals(svrSession)) {
      String sendstr = "";
      try {
        setHead(10, 11);
        setRange(1);

        setField("i_ent_svrsession");

        sendstr = new String(Base64.encode(RSAEncrypt.encrypt(pfxInfo.getPrikey(), MD5.getMD5ofStr(svrSession).getBytes())));
        setValue(sendstr);
        sendReceive();

        logger.info("通过证书验证: serverName=" + this.serverName + " clientID=" + getClientID() + " funNo=11 i_ent_svrsession=" + sendstr);
        if (this.errorNo != 0) {
          throw new Exception(this.errorMsg);
        }

        freePack();
        return true;
      } catch (Exception e) {
        info = "证书验证失败" + Configuration.getString("pfxinfo.filepath") + " " + sendstr + " " + e.getMessage();
      }
    }
    else {
      info = "证书验证失败" + Configuration.getString("pfxinfo.filepath");
      logger.error(info);
    }
    logger.error(info);
    sendError(-1, info);
    return false;
  }
}
