/*
 * Shows the user's payment QR code and watches for a payment made with it. onCreate collects
 * account fields from earlier ApiHelper responses and the client id, then builds the first code;
 * in timed mode a CardCountdownTimer refetches the code (action 2) once per server-given interval
 * and StatusPollTask queries the order (action 1) every 1.5 seconds. A paid or failed order opens
 * a result page and registers this activity with ResultNotifier, whose update() finishes it.
 * isActive and hasNavigated, shared with the timer callbacks, stop work after onDestroy and keep a
 * result page from opening twice.
 */
package com.lanmenix.scp50;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import app.api.ApiHelper;
import app.api.ImageUtils;
import app.api.QrCodec;
import app.api.RequestBuilder;
import app.api.ResultNotifier;
import app.callback.PageListener;
import app.data.UserSettings;

import com.lanmenix.easytong.xibeishida.R;
import com.lanmenix.popwindow.BigQrCode;
import com.lanmenix.qr.QRCodeEncoder;

import java.io.UnsupportedEncodingException;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

public class VirtualCard extends BaseActivity
    implements PageListener, View.OnClickListener, TypeEvaluator<Rect>,
               ValueAnimator.AnimatorUpdateListener, Observer {
  private class CardCountdownTimer extends CountDownTimer {
    private CardCountdownTimer(long millisInFuture) {
      // Passing the full duration as the tick interval leaves onTick with nothing to do, so only
      // onFinish matters.
      super(millisInFuture, millisInFuture);  // 只能执行一次
    }

    @Override
    public void onFinish() {
      helper.runTaskWithAction(VirtualCard.this, 2);
      // Restarting from onFinish turns the one-shot timer into a repeating one: with a Time field
      // of 60, a new code is requested every 60000 ms until onDestroy clears isActive.
      if (isActive) start();  // 倒计时结束，重新开始倒计时
    }

    @Override
    public void onTick(long millisUntilFinished) {
    }
  }
  // 周期性任务
  class StatusPollTask extends TimerTask {
    @Override
    public void run() {
      // Runs on the Timer's own thread; the check drops polls that fire after onDestroy.
      if (isActive)
        helper.runTaskWithAction(VirtualCard.this, 1);
    }
  }

  private ApiHelper helper;
  private String personId;
  private String accNum;    // 卡户号
  private String cardNo;    // 卡号
  private String majorCode;
  private String minorCode;
  private String terminalId;
  private String authNum;     // 授权码
  /**
   * Code shown before the last refresh, kept so an order paid with the code just replaced can
   * still be found.
   */
  private String previousAuthNum;
  private String timeStamp;
  private ImageView qrImage;
  private BigQrCode bigQrCode;
  private boolean timedMode;  // 是否为动态码
  private CardCountdownTimer countdown;
  private Timer pollTimer;
  private Bitmap cardPic;
  private Bitmap qrBitmap;
  private boolean isActive = true;
  /**
   * Set once the order reaches a final status, so later polls that see the same status do not open
   * a second result page.
   */
  private boolean hasNavigated = false;

  // 适配21及以上系统平台的状态栏
  private void applyStatusBarStyle() {
    int currentApiVersion = Build.VERSION.SDK_INT;
    if (currentApiVersion >= Build.VERSION_CODES.LOLLIPOP) {  // 21
      Window window = this.getWindow();
      window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
      // 设置状态栏颜色
      window.setStatusBarColor(getResources().getColor(R.color.blue_normal));
      if (currentApiVersion >= Build.VERSION_CODES.M) {   // 23
        View decorView = window.getDecorView();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // Zero clears every system UI flag, including the light-status-bar one, so the status bar
        // icons stay light on the blue background.
        decorView.setSystemUiVisibility(0);
      }
    }
  }

  private void checkOrderStatus() {
    // Reads the last GetOrderByCode response; null means no answer or no Status field yet, and
    // polling simply continues.
    String status = helper.getResponseField("GetOrderByCode", "Status");
    if (status == null) return;
    // Only 2 (paid) and 3 (failed) end the wait; any other value is ignored until the next poll.
    if (status.equals("2") && !hasNavigated) {
      hasNavigated = true;
      // 付款完成，跳转到成功页面
      ResultNotifier.getInstance().addObserver(this);
      Intent intent = new Intent(this, PaySuccess.class);
      intent.putExtra("CategoryID", 1);
      startActivity(intent);
    } else if (status.equals("3") && !hasNavigated) {
      hasNavigated = true;
      // 付款失败，显示结果
      ResultNotifier.getInstance().addObserver(this);
      helper.showFailed(getString(R.string.pay_result),
                        getString(R.string.pay_failed));
    }
  }

  private void animateToBigQr() {
    WindowManager wm = getWindowManager();
    Display display = wm.getDefaultDisplay();
    Point screenSize = new Point();
    display.getSize(screenSize);
    final Rect startRect, endRect;
    int[] qrPos = new int[2]; // x 和 y
    qrImage.getLocationInWindow(qrPos);
    // startRect holds margins, not a box: left and right both equal the code's x, top is its y,
    // bottom the gap below it; on a 1920-pixel-high screen with the code at y 400 and 600 high,
    // the bottom margin is 920.
    startRect = new Rect(qrPos[0], qrPos[1], qrPos[0],
                         screenSize.y - qrPos[1] - qrImage.getHeight());
    if (bigQrCode == null)
      bigQrCode = new BigQrCode(this, qrImage, startRect);
    bigQrCode.setImage(qrBitmap);
    bigQrCode.toggle();
    endRect = new Rect(ApiHelper.dpToPx(this, 30.0F), 0,
                       ApiHelper.dpToPx(this, 30.0F), 0);  // 最大容许边框
    ValueAnimator anim = ValueAnimator.ofObject(this, startRect, endRect);
    anim.addUpdateListener(this);
    ObjectAnimator alpha = ObjectAnimator.ofFloat(bigQrCode, "alpha", 0.0f, 1.0f);
    AnimatorSet animSet = new AnimatorSet();
    // Margins and fade run together for 500 ms, each frame passing through evaluate and
    // onAnimationUpdate.
    animSet.play(anim).with(alpha);  // 同时开始
    animSet.setDuration(500);
    animSet.start();
  }

  private String getTruncatedAccName() throws UnsupportedEncodingException {
    // A missing AccName throws here, and generateQrCode's catch then leaves the old image in
    // place.
    byte[] nameArray = helper.getResponseField("GetAccInfo", "AccName")
                           .getBytes("GB2312");  // 注意是 GB2312 不是 GBK
    /* 截取姓名的逻辑是这样的：
     * 超过 8 个字节时，若前 8 个字节中大于 127 的字节数为偶数，取前 8 个字节，
     * 否则只取前 7 个字节，避免截断半个汉字 */
    if (nameArray.length > 8) {
      // GB2312 stores each Chinese character as two bytes above 127, so an odd count means byte 8
      // begins a character: five Chinese characters (10 bytes) keep 8 bytes, while one letter plus
      // four characters (9 bytes, 7 high bytes among the first 8) keep 7.
      if (hasEvenHighBytes(nameArray)) {  // 含有偶数个大于 127 的字节
        byte[] array = new byte[8];
        System.arraycopy(nameArray, 0, array, 0, 8);
        nameArray = array;
      } else {  // 含有奇数个大于 127 的字节
        byte[] array = new byte[7];
        System.arraycopy(nameArray, 0, array, 0, 7);
        nameArray = array;
      }
    }
    return new String(nameArray, "GB2312");
  }

  private void refreshQrParams() {
    // Saved before it is overwritten, so onTaskRun can also query the previous code.
    previousAuthNum = authNum;
    // Timed mode takes code, card number and time stamp from the latest GetQRCode response; static
    // mode uses a fixed code of 1, the card number from GetAccInfo or, failing that, AccountLogin,
    // and the current time in whole seconds.
    if (timedMode) {
      authNum = helper.getResponseField("GetQRCode", "AuthNum");
      cardNo = helper.getResponseField("GetQRCode", "CardNo");
      timeStamp =  helper.getResponseField("GetQRCode", "TimeStamp");
    } else {
      authNum = "1";
      cardNo  = helper.getResponseField("GetAccInfo", "CardNo");
      if (cardNo == null) {
        cardNo = helper.getResponseField("AccountLogin", "CardNo");
      }
      timeStamp = "" + System.currentTimeMillis() / 1000;
    }
  }

  // 截取姓名的逻辑，检查前 8 个字节是否有偶数个大于 127 的字节
  private boolean hasEvenHighBytes(byte[] bytes) {
    // Reads only bytes 0 to 7, so callers must pass at least 8 bytes; getTruncatedAccName calls it
    // only for longer names.
    int highBytesCount = 0;
    for (int i = 0; i < 8; i++) {
      if ((bytes[i] & 0xFF) > 127)
        highBytesCount++;
    }
    return highBytesCount % 2 == 0;
  }

  private void setMaxBrightness() {
    Window window = getWindow();
    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    WindowManager.LayoutParams attr = window.getAttributes();
    attr.screenBrightness = 1.0f;
    window.setAttributes(attr);
  }

  // 生成二维码：拼接原始内容并编码，末尾附加校验值
  private void generateQrCode() {
    try {
      refreshQrParams();  // 获取信息
      String accName = getTruncatedAccName();
      // 拼接二维码原始内容
      String qrCode = "1,1," + minorCode + "," + majorCode
          + "," + terminalId + "," + cardNo + "," + accName + "," + personId
          + "," + authNum + "," + accNum + "," + timeStamp +","+UserSettings.getDefaultCard();
      // majorCode and minorCode are built from the client id in onCreate, so they always parse; a
      // null result keeps the previous image.
      qrCode = QrCodec.encode(Integer.parseInt(majorCode), Integer.parseInt(minorCode), qrCode);
      if (qrCode == null) return;
      byte[] qrCodeBytes = qrCode.getBytes("GB2312");  // 中文编码
      // The checksum covers the GB2312 bytes of the encoded text and is appended after them,
      // outside the data it checks.
      qrCode += "," + QrCodec.checksum(qrCodeBytes, qrCodeBytes.length);
      QRCodeEncoder encoder = new QRCodeEncoder(this, qrCode);
      qrBitmap = encoder.encodeAsBitmap();
      qrImage.setImageBitmap(qrBitmap);
      // 大图正在显示时同步刷新
      if (bigQrCode != null && bigQrCode.isShowing())
        bigQrCode.setImage(qrBitmap);
    } catch (Exception e) {
      // Any failure in the steps above leaves the previous bitmap on screen.
      e.printStackTrace();
    }
  }

  @Override
  public void onTaskFailed(int action) {
    helper.hideProgressDialog();
    // Only a failed code fetch is reported to the user; failed 1.5-second polls stay silent.
    if (action == 2)
      helper.showResponseMessage();
  }

  @Override
  public Rect evaluate(float fraction, Rect startValue, Rect endValue) {
    // Linear interpolation per side, with right set equal to left to match how both rects are
    // built; at fraction 0.5, a start left of 100 and an end of 90 (30 dp at density 3) give 95.
    int left   = startValue.left + (int)((endValue.left   - startValue.left)*fraction);
    int top    = startValue.top  + (int)((endValue.top    - startValue.top)*fraction);
    int bottom = startValue.bottom + (int)((endValue.bottom - startValue.bottom)*fraction);
    return new Rect(left, top, left, bottom);
  }

  @Override
  public void onTaskSuccess(int action) {
    helper.hideProgressDialog();
    // Action codes match onTaskRun: 1 pairs with GetOrderByCode and 2 with GetQRCode.
    switch (action) {
      case 1:  // 检查订单状态
        checkOrderStatus();
        break;
      case 2:
        generateQrCode();
        break;
      default: break;
    }
  }

  @Override
  public boolean onTaskRun(int action) {
    boolean success = false;
    String param;
    switch (action) {
      case 1:    // GetOrderByCode
        // Queries with the current code first; only if that request fails and an earlier code
        // exists is the previous code tried, and the result of the last request is returned.
        param = RequestBuilder.authCodeQuery(UserSettings.getAccNum(), authNum, accNum);
        success = helper.sendRequest("GetOrderByCode", param);
        if (success || previousAuthNum == null) break;
        param = RequestBuilder.authCodeQuery(UserSettings.getAccNum(), previousAuthNum, accNum);
        success = helper.sendRequest("GetOrderByCode", param);    // 检查上一个订单状态
        break;
      case 2:  // GetQRCode
        param = RequestBuilder.cardAccountQuery(UserSettings.getAccNum(), accNum);
        success = helper.sendRequest("GetQRCode", param);
        break;
      default: break;
    }
    return success;
  }

  @Override
  public void onAnimationUpdate(ValueAnimator animation) {
    Rect value = (Rect) animation.getAnimatedValue();
    bigQrCode.updateMargins(value);
  }

  @Override
  public void onClick(View v) {
    int id = v.getId();
    switch (id) {
      case R.id.virtual_card_back:
        finish();
        break;
      case R.id.virtual_card_refresh:
        if (timedMode) {
          // Cancelling and restarting makes the next automatic refresh a full interval after the
          // manual one.
          countdown.cancel();
          helper.runTaskWithAction(this, 2);
          countdown.start();
        } else {
          // Static mode builds the code locally with a new time stamp, without any request.
          generateQrCode();   // 刷新二维码
        }
        break;
      case R.id.virtual_card_qr:
        animateToBigQr();   // 放大二维码
        break;
      default:break;
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // 调到最高亮度并保持屏幕常亮
    setMaxBrightness();
    setContentView(R.layout.virtual_card);
    helper = new ApiHelper(this);

    qrImage = findViewById(R.id.virtual_card_qr);

    TextView accName = findViewById(R.id.virtual_card_name);
    accName.setText(helper.getResponseField("GetAccInfo", "AccName"));

    // 点击放大二维码
    qrImage.setOnClickListener(this);

    Intent intent = getIntent();
    timedMode = intent.getBooleanExtra("Status", true);

    // 个人头像
    String picString = helper.getResponseField("GetCardPic", "Pic");
    if (picString != null && !picString.equals(""))
      cardPic = ImageUtils.decodeBase64Bitmap(picString);

    // 获取生成二维码所需的信息
    terminalId = UserSettings.getAccNum();
    cardNo = helper.getResponseField("GetQRCode", "CardNo");
    int deviceID = helper.getClientId();
    // Bits 8 to 23 and bits 0 to 7 of the client id, as decimal text: 0x123456 gives major 4660
    // and minor 86.
    majorCode = "" + ((deviceID >> 8) & 0xFFFF);  // 第 8 位起的 2 字节
    minorCode = "" + (deviceID & 0x00FF);         // 低 1 字节
    personId = helper.getResponseField("GetAccInfo", "PersonID");
    accNum = helper.getResponseField("GetAccInfo", "CardAccNum");

    // 第一次生成二维码
    generateQrCode();

    if (timedMode) {
      // Time is given in seconds; 30 becomes 30000 ms.
      long interval =
          Long.parseLong(helper.getResponseField("GetQRCode", "Time")) * 1000L;
      // 定时刷新二维码
      countdown = new CardCountdownTimer(interval);
      countdown.start();
      // 每 1.5 秒查询一次订单状态
      pollTimer = new Timer();
      StatusPollTask task = new StatusPollTask();
      // First poll after 1.5 s, then every 1.5 s, until isActive is cleared or onDestroy cancels
      // the timer.
      pollTimer.schedule(task, 1500, 1500);
    }

    // 适配 Android 5.0 及以上系统的状态栏
    applyStatusBarStyle();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();

    if (bigQrCode != null)
      bigQrCode.hide();

    // Cleared before the cancels, so a poll task or countdown callback that runs after this point
    // does nothing.
    isActive = false;

    if (pollTimer != null)
      pollTimer.cancel();

    if (countdown != null)
      countdown.cancel();

    if (cardPic != null && !cardPic.isRecycled())
      cardPic.recycle();
  }

  // 收到通知，结束当前页面
  @Override
  public void update(Observable o, Object arg) {
    // Called when the notifier this page joined in checkOrderStatus notifies its observers.
    finish();
  }
}
