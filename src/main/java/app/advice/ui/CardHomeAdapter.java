/*
 * Feeds a grid RecyclerView with one flat list of five row kinds. Position 0 is the card area and
 * position 1 is the life group header. The life items come next, one per entry of labels/icons.
 * Then, only when messages exist, a message group header and up to five message rows. getItemCount
 * and getItemViewType derive this layout purely from icons.length and items.size().
 * onBindViewHolder turns a position back into an index into labels/icons or items and stores that
 * index or position as the view tag. Each holder's click handler reads the tag to decide which
 * screen or wallet task to open. cardId is refreshed whenever the card area is bound and is reused
 * by the click handlers.
 */
package app.advice.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanmenix.easytong.xibeishida.R;
import com.lanmenix.scp50.Advice;
import com.lanmenix.scp50.CardAuthority;
import com.lanmenix.scp50.CardDetail;
import com.lanmenix.scp50.MessageDetail;
import com.lanmenix.scp50.Messages;
import com.lanmenix.scp50.Web;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

/**
 * 用于{@link RecyclerView}, 适配数据源：<br>
 * {@link #cardId}, <br>
 * {@link #labels}, <br>
 * {@link #icons}, <br>
 * {@link HashMap} of String-String.
 * <p/>
 * Used for {@link #onBindViewHolder(RecyclerView.ViewHolder, int)}.
 */
public class CardHomeAdapter extends RecyclerView.Adapter {

  private Context context;
  /**
   * Message rows, read by key ("Title", "OptTime", "HasAffix", "NewsNum"); only the first five are
   * shown, but click handling indexes straight into this list.
   */
  private ArrayList<HashMap<String, String>> items;
  /**
   * Default card id, null until position 0 is bound; the card and life click handlers pass
   * whatever value it holds then.
   */
  private String cardId;
  private app.api.WalletNavigator walletNavigator;

  /**
   * labels and icons are parallel arrays indexed by life item index; row counts follow
   * icons.length, so both must stay the same length.
   */
  private String[] labels;
  private int[] icons;

  public CardHomeAdapter(Activity context, ArrayList<HashMap<String, String>> items) {
    this.context = context;
    this.items = items;

    walletNavigator = new app.api.WalletNavigator(context);

    initData();
  }

  private void initData() {
    labels = new String[]{
            context.getString(R.string.lost_card),
            context.getString(R.string.pick_card),
            context.getString(R.string.advice),
            "\u5e94\u7528\u6743\u9650"
    };
    icons = new int[]{
            R.drawable.main_lost,
            R.drawable.main_pick_card,
            R.drawable.main_advice,
            R.drawable.main_authority
    };
  }

  /**
   * Returns the view height that keeps the picture's aspect ratio once it spans the screen minus a
   * 20dp margin on each side. E.g. on a 1080px screen where dpToPx gives 60, the width is 1080 -
   * 120 = 960, and a 1000x400 bitmap gives 960 / 1000 * 400 = 384.
   */
  private float scaleHeight(float w, float h) {
    int screenWidthInPixels = context.getResources().getDisplayMetrics().widthPixels;
    int marginSum = app.api.ApiHelper.dpToPx(context, 20.0F) * 2; // margin from left and right
    return (float) (screenWidthInPixels - marginSum) / w * h;
  }

  /**
   * A null or empty base64Pic falls back to the bundled card picture; otherwise base64Pic is Base64 image data.
   * Returns null if decoding fails with IOException.
   */
  private Bitmap decodeBackground(String base64Pic) {
    Bitmap bitmap = null;
    BitmapRegionDecoder decoder;
    InputStream input;
    input = base64Pic == null || base64Pic.equals("") ?
            context.getResources().openRawResource(R.raw.card_detail) :
            new ByteArrayInputStream(Base64.decode(base64Pic, Base64.DEFAULT));

    try {
      int w, h;
      Rect region;
      // The region decoder lets only the cropped top part be decoded instead of the whole picture.
      decoder = BitmapRegionDecoder.newInstance(input, true);
      h = decoder.getHeight();
      w = decoder.getWidth();
      // only the top 13/21 of the picture is shown
      region = new Rect(0, 0, w, h * 13 / 21);
      bitmap = decoder.decodeRegion(region, null);
      input.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
    return bitmap;
  }

  /**
   * True only for the final life item: with four icons that is position 5, since life items start
   * at position 2.
   */
  boolean isLastLifeItem(int position) {
    return position - 2 == this.icons.length - 1;
  }

  /**
   * With four or fewer icons every life item gets group spacing; with more, only life indexes
   * above 3 (positions 6 and on) do.
   */
  boolean hasGroupSpacing(int position) {
    return icons.length <= 4 || position - 2 > 3;
  }

  boolean isLastItem(int position) {
    return position == getItemCount() - 1;
  }

  @Override
  public int getItemCount() {
    // With four icons the fixed part is 6 rows: card area, life header and four life items.
    int n = this.icons.length + 2; // include card area and life group header
    int m = 0;

    // The message header is added only when at least one message exists. Messages are capped at
    // five, so 8 messages give m = 5 + 1 = 6 and a total of 12 rows; no messages gives 6.
    if (this.items != null && this.items.size() != 0) {
      m = this.items.size() > 5 ? 5 : this.items.size();
      m++;
    }
    return n + m;
  }

  /**
   * 0: card area, 1: life group header, 2: life item,
   * 3: message group header, 4: message item.
   */
  @Override
  public int getItemViewType(int position) {
    if (position < 2) {
      return position;
    }
    // Life items fill positions 2 to icons.length + 1, so the header right after them sits at
    // icons.length + 2, e.g. 6 with four icons.
    if (position < this.icons.length + 2) {
      return 2;
    }
    if (position == this.icons.length + 2) {
      return 3;
    }
    return 4;
  }

  @Override
  public void onAttachedToRecyclerView(RecyclerView recyclerView) {
    super.onAttachedToRecyclerView(recyclerView);
    // Assumes a GridLayoutManager; any other manager makes this cast throw.
    GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
    if (layoutManager == null)
      return;
    layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
      @Override
      public int getSpanSize(int position) {
        int type = getItemViewType(position);
        // Life items take one span each and every other row takes four, so on a four-span grid the
        // life icons share rows four at a time while all other rows take a full row.
        if (type == 2)
          return 1;
        else
          return 4;
      }
    });
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View itemView;
    RecyclerView.ViewHolder holder = null;
    LayoutInflater inflater = LayoutInflater.from(context);

    switch (viewType) {
      case 0:
        itemView = inflater.inflate(R.layout.main_card_area, parent, false);
        holder = new CardViewHolder(itemView);
        break;
      case 2:
        itemView = inflater.inflate(R.layout.main_life_child, parent, false);
        holder = new LifeViewHolder(itemView);
        break;
      // Both group headers share the main_group layout; onBindViewHolder tells them apart by type
      // and sets the title.
      case 3:
      case 1:
        itemView = inflater.inflate(R.layout.main_group, parent, false);
        holder = new GroupViewHolder(itemView);
        break;
      default:
        itemView = inflater.inflate(R.layout.main_message_child, parent, false);
        holder = new MessageViewHolder(itemView);
        break;
    }
    return holder;
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    GroupViewHolder groupHolder;
    int type = getItemViewType(position);
    int messageIndex = -1;
    String timeCreated;

    switch (type) {
      case 0:
        CardViewHolder cardHolder = (CardViewHolder) holder;
        // Re-read on each bind so a changed default card shows up, and so the click handlers act
        // on the card now shown.
        cardId = app.data.UserSettings.getDefaultCard();
        Bitmap cardBitmap = decodeBackground(app.data.UserSettings.loadCardPic(cardId));
        // When no bitmap can be decoded the card image is left as it was, with no height change.
        if (cardBitmap == null)
          return;
        ViewGroup.LayoutParams params = cardHolder.cardImageView.getLayoutParams();
        params.height = (int) scaleHeight(cardBitmap.getWidth(), cardBitmap.getHeight());
        // Setting the params back, even the same object, makes the view pick up the new height.
        cardHolder.cardImageView.setLayoutParams(params); // use the same object
        cardHolder.cardImageView.setImageBitmap(cardBitmap);
        break;
      case 1:
        groupHolder = (GroupViewHolder) holder;
        groupHolder.titleView.setText(R.string.convenient_life);
        // The position is stored so the header's click handler can find its row type again.
        groupHolder.groupView.setTag(position);
        break;
      case 2:
        LifeViewHolder itemHolder = (LifeViewHolder) holder;
        int lifeIndex = position - 2;
        itemHolder.nameView.setText(labels[lifeIndex]);
        itemHolder.iconView.setImageResource(icons[lifeIndex]);
        // The tag is the life index, not the adapter position; LifeViewHolder.onClick switches on
        // it.
        itemHolder.itemView.setTag(lifeIndex);
        break;
      case 3:
        groupHolder = (GroupViewHolder) holder;
        // Unlike the life header, the message header shows the "more" view, and only it opens a
        // screen when clicked.
        groupHolder.titleView.setText("\u6821\u56ed\u5361\u901a\u77e5");
        groupHolder.groupView.setTag(position);
        groupHolder.moreView.setVisibility(View.VISIBLE);
        break;
      case 4:
        // Maps the position back to a message index: with four icons the first message is at
        // position 7, and 7 - 3 - 4 = 0.
        messageIndex = position - 3 - this.icons.length;
        HashMap<String, String> item = items.get(messageIndex);
        MessageViewHolder msgHolder = (MessageViewHolder) holder;
        msgHolder.titleView.setText(item.get("Title"));
        timeCreated = item.get("OptTime");
        if (timeCreated != null) {
          // Keeps only the text before the first space; a missing "OptTime" leaves the recycled
          // view's old text in place.
          timeCreated = timeCreated.split(" ")[0];
          msgHolder.timeView.setText(timeCreated);
        }
        // The tag is the message index, which MessageViewHolder uses to look the message up again
        // in items.
        msgHolder.itemView.setTag(messageIndex);
        break;
      default:
        break;
    }
  }

  private final class CardViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private ImageView cardImageView;

    private CardViewHolder(View itemView) {
      super(itemView);
      cardImageView = itemView.findViewById(R.id.main_card_area_card);
      TextView recharge = itemView.findViewById(R.id.main_card_area_recharge);
      TextView pay = itemView.findViewById(R.id.main_card_area_pay);
      TextView balance = itemView.findViewById(R.id.main_card_area_balance);
      TextView more = itemView.findViewById(R.id.main_card_area_more);

      recharge.setOnClickListener(this);
      pay.setOnClickListener(this);
      balance.setOnClickListener(this);
      more.setOnClickListener(this);
      cardImageView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
      // Dispatches on the id of the clicked view. The three wallet actions pass cardId with a
      // fixed code, and both "more" and the card picture open CardDetail for that card.
      switch (v.getId()) {
        case R.id.main_card_area_recharge:
          walletNavigator.setEpidAndRun(2, cardId);
          break;
        case R.id.main_card_area_balance:
          walletNavigator.setEpidAndRun(1, cardId);
          break;
        case R.id.main_card_area_pay:
          walletNavigator.setEpidAndRun(7, cardId);
          break;
        case R.id.main_card_area_more:
        case R.id.main_card_area_card:
          Intent i = new Intent(context, CardDetail.class);
          i.putExtra("EPID", cardId);
          context.startActivity(i);
          break;
      }
    }

  }

  private final class LifeViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private ImageView iconView;
    private TextView nameView;

    private LifeViewHolder(View itemView) {
      super(itemView);
      iconView = itemView.findViewById(R.id.main_life_child_icon);
      nameView = itemView.findViewById(R.id.main_life_child_name);

      itemView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
      // The tag is the life index set in onBindViewHolder, so cases 0 to 3 match labels[0..3].
      int pos = (int) v.getTag();
      Intent i;

      switch (pos) {
        case 0:
          walletNavigator.runTask(3);
          break;
        case 1:
          walletNavigator.runTask(4);
          break;
        case 2:
          i = new Intent(context, Advice.class);
          context.startActivity(i);
          break;
        case 3:
          i = new Intent(context, CardAuthority.class);
          i.putExtra("EPID", cardId);
          context.startActivity(i);
          break;
        case 4:
          i = new Intent(context, Web.class);
          i.putExtra("Url", "http://203.0.113.1:9001/index.html#/enteranceIndex?accNum=" + app.data.UserSettings.getAccNum());
          context.startActivity(i);
        default:
          break;
      }
    }
  }

  private final class GroupViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private View groupView;
    private TextView titleView, moreView;

    private GroupViewHolder(View itemView) {
      super(itemView);
      groupView = itemView;
      titleView = itemView.findViewById(R.id.main_group_name);
      moreView = itemView.findViewById(R.id.main_group_more);

      groupView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
      // Group headers store their adapter position as the tag, so the type is recomputed here;
      // clicks on the life header do nothing.
      int position = (int) v.getTag();
      Intent i;
      if (CardHomeAdapter.this.getItemViewType(position) == 3) {
        i = new Intent(context, Messages.class);
        context.startActivity(i);
      }
    }
  }

  private final class MessageViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private TextView titleView, timeView;

    private MessageViewHolder(View itemView) {
      super(itemView);
      titleView = itemView.findViewById(R.id.main_message_child_title);
      timeView = itemView.findViewById(R.id.main_message_child_time);

      itemView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
      int position = (int) v.getTag();
      openMessageDetail(position);
    }

    /**
     * Every key of the message is copied as a string extra first. "HasAffix" is then put again as
     * an int under the same key, which replaces the string copy, and a non-numeric value throws
     * NumberFormatException.
     */
    private void openMessageDetail(int position) {
      Intent intent = new Intent(context, MessageDetail.class);

      Bundle b = new Bundle();
      HashMap<String, String> item = items.get(position);
      Set<String> keys = item.keySet();

      for (String key : keys) {
        String value = item.get(key);
        b.putString(key, value);
      }
      intent.putExtras(b);

      String hasAffix = item.get("HasAffix");
      if (hasAffix != null) {
        intent.putExtra("HasAffix", Integer.parseInt(hasAffix));
      }
      intent.putExtra("NewsNum", item.get("NewsNum"));
      context.startActivity(intent);
    }
  }
}
