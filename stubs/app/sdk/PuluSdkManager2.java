package app.sdk;

import android.content.Context;

import com.zalnelor.sdk.IPuluSdkManager;
import com.zalnelor.sdk.IPuluSdkProvider;
import com.zalnelor.sdk.bean.IInitResult;
import com.zalnelor.sdk.bean.ILoginResult;
import com.zalnelor.sdk.bean.InitStatus;
import com.zalnelor.sdk.bean.ListenableValue;
import com.zalnelor.sdk.exception.PuluSdkException;
import com.zalnelor.sdk.tool.IComTrackParamProvider;
import com.zalnelor.sdk.tool.ILoginTool;
import com.zalnelor.sdk.tool.ITrackTool;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the Pulu SDK's core, which talks to the vendor's server for the product-id check,
 * sign-in and tracking, and can't be had. Its product-id check always answers that the product id
 * is not valid. The login tool signs nobody in unless a test hands it the answer; the track tool
 * keeps what it is given.
 */
public class PuluSdkManager2 implements IPuluSdkManager {
  private final ListenableValue<InitStatus> mInitValue = new ListenableValue<>(InitStatus.UnInit.instance);
  private final TrackTool mTrackTool = new TrackTool();
  private final LoginTool mLoginTool = new LoginTool();
  private IPuluSdkProvider mPuluSdkProvider;
  private IComTrackParamProvider mComTrackParamProvider;

  @Override
  public void init(IPuluSdkProvider iPuluSdkProvider, IComTrackParamProvider iTrackParamsProvider) {
    mPuluSdkProvider = iPuluSdkProvider;
    mComTrackParamProvider = iTrackParamsProvider;
    mInitValue.setData(InitStatus.Initing.instance);
    mInitValue.setData(new InitStatus.InitSucs(new IInitResult() {
      @Override public String getDeviceType() { return iTrackParamsProvider.getDeviceType(); }
      @Override public long getBid() { return iPuluSdkProvider.getBid(); }
      @Override public String getBName() { return iPuluSdkProvider.getBName(); }
      @Override public long getPid() { return iPuluSdkProvider.getPid(); }
      @Override public long getExpireTime() { return 0L; }
      @Override public String getPName() { return iPuluSdkProvider.getPName(); }
      @Override public boolean isPidValid() { return false; }
      @Override public String getRequestToken() { return null; }
    }));
  }

  @Override
  public IPuluSdkProvider getPuluSdkProvider() {
    return mPuluSdkProvider;
  }

  @Override
  public IComTrackParamProvider getComTrackParamProvider() {
    return mComTrackParamProvider;
  }

  @Override
  public ITrackTool getTrackTool() {
    return mTrackTool;
  }

  @Override
  public ILoginTool getLoginTool() {
    return mLoginTool;
  }

  @Override
  public ListenableValue<InitStatus> getInitValue() {
    return mInitValue;
  }

  public static class TrackTool implements ITrackTool {
    /** Each event as its name followed by its properties, in the order given. */
    public final List<String> tracked = new CopyOnWriteArrayList<>();

    @Override
    public void track(Context context, String eventName, Map<String, String> properties) {
      tracked.add(eventName + properties);
    }
  }

  public static class LoginTool implements ILoginTool {
    /** The server's answer; null (no answer) until a test sets one. */
    public volatile ILoginResult answer;
    public final List<String> calls = new CopyOnWriteArrayList<>();

    @Override
    public ILoginResult login(String productId, String clientId) throws PuluSdkException {
      calls.add(productId);
      if (answer == null) {
        throw new PuluSdkException(PuluSdkException.CHECK_PID_UN_VALID, "product id not valid");
      }
      return answer;
    }
  }
}
