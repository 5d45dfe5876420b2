/*
 * Logs a user in through three CAS REST POSTs: credentials are exchanged for a ticket-granting
 * ticket read from the Location header, that ticket is exchanged for a service ticket, and the
 * service ticket is validated to get an XML reply. The reply is parsed for account number and
 * role, which are written into the caller's array. The returned int reports the outcome: 200 on
 * success, the HTTP status of a rejected step, or 0 when any exception is thrown.
 */
package app.api;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.InputSource;

/**
 * CAS单点登录类，用于获取身份
 *
 */
public class CasLogin {

    // 关闭连接
    private static void closeConnection(HttpURLConnection httpConn) {
        // 关闭连接
        httpConn.disconnect();

    }

    /**
     * 返回一个POST请求的连接对象
     */
    private static URLConnection openPostConnection(String urlPath)
            throws IOException {
        //创建连接
        URL url = new URL(urlPath);
        // Callers write the form body through getOutputStream before asking for headers or the
        // status, because once the response is read the request can no longer be written to.
        HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
        // 设置是否从httpURLConnection输入，默认true
        httpConn.setDoInput(true);
        // 设置是否向httpURLConnection输出，默认情况下，post方式为true，get方式为false
        httpConn.setDoOutput(true);
        // 设定请求的方法为"POST"，默认是GET
        httpConn.setRequestMethod("POST");
        return httpConn;
    }

    /**
     * 将CAS服务器返回的XML文档，解析到用户信息中
     */
    private static void parseCasAttributes(String responseXml, String[] statement) throws DocumentException {
        // 使用dom4j解析XML，且不加载外部实体
        SAXReader reader = new SAXReader();
        reader.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
        Document document = reader.read(new StringReader(responseXml));
        // 获得XML文档的根节点
        Element rootElement = document.getRootElement();
        // 查询authenticationSuccess标签
        Element elementAuthenticationSuccess = rootElement.element("authenticationSuccess");
        // 查询attributes标签
        Element elementAttributes = elementAuthenticationSuccess.element("attributes");
        // 读取用户信息
        String accNum = elementAttributes.element("accNum").getTextTrim();
        // A reply without authenticationSuccess, attributes, accNum or userRole makes an element
        // lookup return null, and the exception that follows reaches casLogin, which then returns
        // 0.
        String userRole = elementAttributes.element("userRole").getTextTrim();

        // statement needs at least two slots: index 0 receives the account number and index 1 the
        // role.
        statement[0] = accNum;
        statement[1] = userRole;
    }

    /**
     * 通过CAS REST接口登录，并将账号与角色写入statement
     *
     * @param account     用户的学号/教师号
     * @param password    用户密码
     * @param statement   用于接收账号与角色
     * @return 成功时为200，否则为HTTP状态码，异常时为0
     */
    public static int casLogin(String account, String password, String[] statement) {
        try {
            // Step one: the form-encoded username and password are posted, and success is
            // recognised only as status 201 together with a Location header.
            HttpURLConnection httpConn = (HttpURLConnection) openPostConnection("https://sso.school.example/v1/tickets");
            StringBuilder paramsBuilder = new StringBuilder();
            paramsBuilder.append(URLEncoder.encode("username", "UTF-8"))
                    .append("=").append(URLEncoder.encode(account, "UTF-8"));
            paramsBuilder.append("&").append(URLEncoder.encode("password", "UTF-8"))
                    .append("=").append(URLEncoder.encode(password, "UTF-8"));
            String args = paramsBuilder.toString();
            OutputStreamWriter out = new OutputStreamWriter(
                    httpConn.getOutputStream());
            BufferedWriter bufWriter = new BufferedWriter(out);
            bufWriter.write(args);
            // 刷新缓冲区
            bufWriter.flush();
            bufWriter.close();
            out.close();

            // The header and status are read only after the body has been written and closed, so
            // they belong to the completed request.
            String location = httpConn.getHeaderField("location");
            int responseCode = httpConn.getResponseCode();

            if (location != null && responseCode == HttpURLConnection.HTTP_CREATED) {
                // The ticket id is the text after the last slash, e.g. a Location ending in
                // /tickets/ABC gives ABC.
                String ticketGrantingTicket = location.substring(location.lastIndexOf("/") + 1);
                bufWriter.close();
                closeConnection(httpConn);
                String service = URLEncoder.encode("service", "utf-8") + "=" + URLEncoder.encode("http://1.1.1.1", "utf-8");

                // Step two: posting the service parameter to the ticket's own URL returns the
                // service ticket in the response body; this status is not checked, and a failure
                // surfaces as an exception.
                httpConn = (HttpURLConnection) openPostConnection("https://sso.school.example/v1/tickets/" + ticketGrantingTicket);
                out = new OutputStreamWriter(
                        httpConn.getOutputStream());
                bufWriter = new BufferedWriter(out);
                bufWriter.write(service);
                // 刷新缓冲区
                bufWriter.flush();
                bufWriter.close();
                out.close();

                BufferedReader streamReader = new BufferedReader(new InputStreamReader(httpConn.getInputStream()));
                String ticket = "";
                String inputStr;
                // Only the last line read is kept, so the ticket is expected on a single line; an
                // empty body leaves ticket empty.
                while ((inputStr = streamReader.readLine()) != null)
                    ticket = inputStr;
                streamReader.close();
                // 关闭连接
                httpConn.disconnect();
                closeConnection(httpConn);

                paramsBuilder = new StringBuilder();
                paramsBuilder.append(URLEncoder.encode("service", "UTF-8"))
                        .append("=").append(URLEncoder.encode("http://1.1.1.1", "UTF-8"));
                paramsBuilder.append("&").append(URLEncoder.encode("ticket", "UTF-8"))
                        .append("=").append(URLEncoder.encode(ticket, "UTF-8"));
                args = paramsBuilder.toString();
                // Step three sends the same service value as step two together with the ticket
                // just obtained.
                httpConn = (HttpURLConnection) openPostConnection("https://sso.school.example/serviceValidate");
                out = new OutputStreamWriter(
                        httpConn.getOutputStream());
                bufWriter = new BufferedWriter(out);
                bufWriter.write(args);
                // 刷新缓冲区
                bufWriter.flush();
                bufWriter.close();
                out.close();

                responseCode = httpConn.getResponseCode();
                // A non-200 validation status is returned unchanged, and statement is left
                // untouched.
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    closeConnection(httpConn);
                    return responseCode;
                }

                streamReader = new BufferedReader(new InputStreamReader(httpConn.getInputStream()));
                StringBuilder response = new StringBuilder();
                String responseString;
                // Lines are concatenated without their newline characters, giving the whole XML
                // reply as one string.
                while ((responseString = streamReader.readLine()) != null)
                    response.append(responseString);
                responseString = response.toString();
                ApiHelper.log("cas : " + responseString);
                streamReader.close();
                httpConn.disconnect();

                parseCasAttributes(responseString, statement);
                return HttpURLConnection.HTTP_OK;
            }
            // Reached when step one did not yield 201 with a Location header; its status is
            // returned and statement is unchanged.
            closeConnection(httpConn);
            return responseCode;
        } catch (Exception e) {
            ApiHelper.log("异常~" + e);
            e.printStackTrace();
        }
        // 0 cannot be a real HTTP status, so callers can tell a thrown exception (network,
        // encoding or parse) apart from a server answer.
        return 0;
    }
}
