/*
 * Integration tests that start the web app from src/main/webapp in embedded Jetty and post signed
 * form requests to the RestWelife servlet. Each test seeds rows under its own client ids through
 * QueryEngine, so tests share one server and database but never each other's rows. Assertions
 * check the JSON body, the sip_status header kept in status, and the rows left in the tables.
 */
package nds.weixin.ext;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;

import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import nds.query.QueryEngine;

public class RestWelifeTest {
	private static Server server;
	private static String url;
	/**
	 * The sip_status header of the latest post; an instance field, so it only holds within one
	 * test.
	 */
	private String status;

	@BeforeClass
	public static void start() throws Exception {
		// Port 0 asks for any free port; the bound port is read back after start.
		server = new Server(0);
		server.setHandler(new WebAppContext("src/main/webapp", "/"));
		server.start();
		url = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/servlets/binserv/RestWelife";
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	/** Posts method for client, signed md5(client + ts + key); keeps sip_status and answers the body. */
	private JSONObject postSigned(int client, String key, String ts, String method, String... args) throws Exception {
		// The signature hashes the decimal client id, then ts, then key; e.g. client 1, ts 100,
		// key key1 hashes "1100key1".
		String sig = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest((client + ts + key).getBytes(UTF_8))));
		StringBuilder form = new StringBuilder("method=" + method + "&args[cardid]=" + client + "&ts=" + ts + "&sig=" + sig);
		// args alternate name and value; a name such as card][level becomes args[card][level], a
		// nested key. Only these values are URL-encoded.
		for (int i = 0; i < args.length; i += 2) form.append("&args[").append(args[i]).append("]=").append(URLEncoder.encode(args[i + 1], UTF_8));
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		// With output enabled, HttpURLConnection sends a POST carrying the form as its body.
		c.setDoOutput(true);
		c.getOutputStream().write(form.toString().getBytes(UTF_8));
		// getInputStream throws for HTTP error codes, so refused requests must still answer with a
		// success code for these tests to read their JSON.
		status = c.getHeaderField("sip_status");
		return new JSONObject(new String(c.getInputStream().readAllBytes(), UTF_8));
	}

	private JSONObject post(int client, String method, String... args) throws Exception {
		// A valid request: key key<client>, as client() seeds it, and ts in whole seconds.
		return postSigned(client, "key" + client, String.valueOf(System.currentTimeMillis() / 1000), method, args);
	}

	private static void sql(String sql, Object... params) throws Exception {
		QueryEngine.getInstance().executeUpdate(sql, params);
	}

	private static String row(String sql, Object... params) throws Exception {
		// First row only, printed as a list such as [70, 12.5]; no row throws
		// IndexOutOfBoundsException.
		return String.valueOf(QueryEngine.getInstance().doQueryList(sql, params).get(0));
	}

	/** A client with its keys and one member, ID client * 10, WECHATNO "o" + client. */
	private static void client(int client) throws Exception {
		// WX_INTERFACESET by position: client id, an app name, and the key that signatures use.
		sql("INSERT INTO WX_INTERFACESET VALUES(?,?,?)", client, "app" + client, "key" + client);
		sql("INSERT INTO WX_VIP(ID,AD_CLIENT_ID,WECHATNO) VALUES(?,?,?)", client * 10, client, "o" + client);
		// C5 has no fixed dates, VALIDAY 5 and VALUE 12.5, so sending it yields today to today
		// plus 5 days.
		sql("INSERT INTO WX_COUPON(ID,AD_CLIENT_ID,NUM,VALIDAY,VALUE) VALUES(?,?,'C5',5,12.5)", client * 10, client);
	}

	private void send(int client, String code) throws Exception {
		assertEquals("0", post(client, "coupon.send", "openid", "o" + client, "code", code, "couponId", "C5", "sendNum", "1").get("errCode"));
	}

	@Test
	public void signedRequestPasses() throws Exception {
		client(1);
		// Method none only passes validation, answering an empty object with status 0.
		assertEquals("{}", post(1, "none").toString());
		assertEquals("0", status);
		// A ts in milliseconds, 1000 times larger, is still accepted.
		postSigned(1, "key1", String.valueOf(System.currentTimeMillis()), "none");
		assertEquals("0", status);
	}

	@Test
	public void badRequestsAreRefused() throws Exception {
		client(2);
		// Client 3 has settings but a NULL key.
		sql("INSERT INTO WX_INTERFACESET VALUES(3,'app3',NULL)");
		// Client 99 has no settings row; refusals carry -1 in the header and errMessage in the
		// body.
		assertEquals("WX_INTERFACESET is not find", post(99, "none").get("errMessage"));
		assertEquals("-1", status);
		assertEquals("SKY OR APPKEY IS NULL", post(3, "none").get("errMessage"));
		String now = String.valueOf(System.currentTimeMillis() / 1000);
		// Right client and ts but a wrong key: the signature fails with SIGN_ERROR.
		postSigned(2, "wrong", now, "none");
		assertEquals(WelifeSipStatus.SIGN_ERROR.getCode(), status);
		// A correctly signed request with a ts one hour old is refused as PARAM_ERROR.
		postSigned(2, "key2", String.valueOf(System.currentTimeMillis() / 1000 - 3600), "none");
		assertEquals(WelifeSipStatus.PARAM_ERROR.getCode(), status);
		// An empty ts is refused as PARAM_ERROR too.
		assertEquals("validateRequest error->PARAM_ERROR", postSigned(2, "key2", "", "none").get("errMessage"));
	}

	@Test
	public void couponSendIssuesCoupon() throws Exception {
		client(4);
		// C0 has VALIDAY 0 and fixed STARTTIME and ENDTIME, which the answer copies as yyyymmdd
		// numbers.
		sql("INSERT INTO WX_COUPON(ID,AD_CLIENT_ID,NUM,VALIDAY,STARTTIME,ENDTIME,VALUE) VALUES(41,4,'C0',0,DATE '2026-01-02',DATE '2026-03-04',10)");
		JSONObject result = post(4, "coupon.send", "openid", "o4", "code", "S1", "couponId", "C0", "sendNum", "3").getJSONArray("result").getJSONObject(0);
		assertEquals("{\"enddate\":20260304,\"openId\":\"o4\",\"c2uId\":\"C0\",\"startdate\":20260102,\"denomination\":10}", result.toString());
		// sendNum 3 becomes USENUM on a single unused row linking member 40 to coupon 41.
		assertEquals("[S1, N, 40, 41, 3]", row("SELECT SNCODE,STATE,WX_VIP_ID,WX_COUPON_ID,USENUM FROM WX_COUPONEMPLOY WHERE AD_CLIENT_ID=4"));
		result = post(4, "coupon.send", "openid", "o4", "code", "S2", "couponId", "C5", "sendNum", "1").getJSONArray("result").getJSONObject(0);
		DateTimeFormatter day = DateTimeFormatter.BASIC_ISO_DATE;
		// The range is computed on the test machine's clock, so it assumes the server shares that
		// date.
		assertEquals(Integer.parseInt(LocalDate.now().format(day)), result.get("startdate"));
		assertEquals(Integer.parseInt(LocalDate.now().plusDays(5).format(day)), result.get("enddate"));
		assertEquals(12.5, result.getDouble("denomination"), 0);
	}

	@Test
	public void couponSendRefusals() throws Exception {
		client(5);
		send(5, "S1");
		JSONObject again = post(5, "coupon.send", "openid", "o5", "code", "S1", "couponId", "C5", "sendNum", "1");
		// Reusing serial code S1 is refused with errCode 2.
		assertEquals("2 券已存在", again.get("errCode") + " " + again.get("errMessage"));
		// An unknown coupon id and an unknown openid each give -1.
		assertEquals("-1", post(5, "coupon.send", "openid", "o5", "code", "S2", "couponId", "NONE", "sendNum", "1").get("errCode"));
		assertEquals("-1", post(5, "coupon.send", "openid", "stranger", "code", "S3", "couponId", "C5", "sendNum", "1").get("errCode"));
		assertEquals("-1", status);
		// Only the first S1 row exists; replaceAll keeps the digits, e.g. [1] becomes 1.
		assertEquals("1", row("SELECT COUNT(*) FROM WX_COUPONEMPLOY WHERE AD_CLIENT_ID=5").replaceAll("\\D", ""));
	}

	@Test
	public void couponToUseMarksCouponUsed() throws Exception {
		client(6);
		send(6, "S1");
		// Success shows in the message text and in STATE turning from N to Y; an unknown code
		// gives -1.
		assertEquals("卷已消费", post(6, "coupon.toUse", "openid", "o6", "code", "S1").get("errMessage"));
		assertEquals("[Y]", row("SELECT STATE FROM WX_COUPONEMPLOY WHERE SNCODE='S1' AND AD_CLIENT_ID=6"));
		assertEquals("-1", post(6, "coupon.toUse", "openid", "o6", "code", "NONE").get("errCode"));
	}

	@Test
	public void updateCardWritesCard() throws Exception {
		client(7);
		// WX_VIPTYPE by position: id 70, client 7, code GOLD, which card][level must match.
		sql("INSERT INTO WX_VIPTYPE VALUES(70,7,'GOLD')");
		String vip = "SELECT WX_VIPTYPE_ID,INTEGRAL,LASTAMT,OPENDATE,RELNAME,PHONENUM,EMAIL FROM WX_VIP WHERE ID=70";
		// vipname lands in RELNAME, mobil in PHONENUM, credit in INTEGRAL and balance in LASTAMT,
		// as the row check shows.
		JSONObject answer = post(7, "user.updateCard", "openid", "o7", "card][level", "GOLD", "card][credit", "12.5", "card][balance", "30",
				"card][opencarddate", "20260101", "card][vipname", "张三", "card][mobil", "138", "card][email", "a@b.c");
		assertEquals("0 操作成功", answer.get("errCode") + " " + answer.get("errMessage"));
		assertEquals("[70, 12.5, 30, 20260101, 张三, 138, a@b.c]", row(vip));
		// An unknown level is refused and every column stays as before, even credit, so nothing is
		// written in part.
		answer = post(7, "user.updateCard", "openid", "o7", "card][level", "TIN", "card][credit", "1");
		assertEquals("user.updateCard error not find viptype->not find viptype->TIN", answer.get("errMessage"));
		assertEquals("[70, 12.5, 30, 20260101, 张三, 138, a@b.c]", row(vip));
	}

	@Test
	public void updateTradeRecordsTrade() throws Exception {
		client(8);
		send(8, "S1");
		send(8, "S2");
		// INTEGRAL goes from null to 20 - 5 = 15 and LASTAMT to 50 - 10.5 = 39.5; both coupons
		// turn Y and one trade row keeps amount, sealedate and tradeDetail.
		JSONObject answer = post(8, "user.updateTrade", "openid", "o8", "amount", "99.5", "useCredits", "5", "getCredits", "20",
				"storeAmount", "50", "useAmount", "10.5", "sealedate", "20261217", "tradeDetail", "午餐", "tradeCoupon", "S1,S2");
		assertEquals("0 操作成功", answer.get("errCode") + " " + answer.get("errMessage"));
		assertEquals("[15, 39.5]", row("SELECT INTEGRAL,LASTAMT FROM WX_VIP WHERE ID=80"));
		assertEquals("[2]", row("SELECT COUNT(*) FROM WX_COUPONEMPLOY WHERE AD_CLIENT_ID=8 AND STATE='Y'"));
		assertEquals("[99.5, 20261217, 午餐]", row("SELECT AMOUNT,SEALEDATE,DESCRIPTION FROM WX_VIPTRADE WHERE WX_VIP_ID=80"));
	}

	@Test
	public void updateTradeRefusesForeignOrUsedCoupon() throws Exception {
		client(9);
		// A second member of client 9, so S2 below belongs to someone other than member 90.
		sql("INSERT INTO WX_VIP(ID,AD_CLIENT_ID,WECHATNO) VALUES(91,9,'other')");
		send(9, "S1");
		assertEquals("0", post(9, "coupon.send", "openid", "other", "code", "S2", "couponId", "C5", "sendNum", "1").get("errCode"));
		// S1 becomes used; S3 is added unused for member 90 directly.
		sql("UPDATE WX_COUPONEMPLOY SET STATE='Y' WHERE SNCODE='S1' AND AD_CLIENT_ID=9");
		sql("INSERT INTO WX_COUPONEMPLOY(ID,AD_CLIENT_ID,SNCODE,STATE,WX_VIP_ID) VALUES(900,9,'S3','N',90)");
		// Each list pairs the valid S3 with one bad code, S2 foreign and S1 used; each trade must
		// be refused whole.
		for (String coupons : new String[] { "S3,S2", "S3,S1" }) {
			JSONObject answer = post(9, "user.updateTrade", "openid", "o9", "amount", "5", "getCredits", "5", "storeAmount", "5", "tradeCoupon", coupons);
			assertEquals("-1", answer.get("errCode"));
		}
		// Nothing was applied: credits and balance stay null and no trade row exists, while S3
		// stays N, so checks run before any write.
		assertEquals("[null, null, 0]", row("SELECT INTEGRAL,LASTAMT,(SELECT COUNT(*) FROM WX_VIPTRADE WHERE AD_CLIENT_ID=9) FROM WX_VIP WHERE ID=90"));
		assertEquals("[N]", row("SELECT STATE FROM WX_COUPONEMPLOY WHERE ID=900"));
	}
}
