/*
 * Shows a forum module's statistics as a themed card with one row per count. onActivityCreated
 * reads the module id and account state, hides both the card and the empty view, and starts a
 * StatisticsLoader. The loader fetches the statistics and then either fills a StatisticsCard or
 * shows the empty view, with a toast when the response carries a message. The refresh menu item
 * and a result for request code 111 start new loads. appContext must be set in onCreate, and
 * moduleId, account and the two views in onActivityCreated, because the loader and the card read
 * them.
 */
package com.wellaren.forum.account;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.wellaren.context.ApplicationContext;
import com.wellaren.data.StatisticRow;
import com.wellaren.data.forum.AccountState;
import com.wellaren.data.forum.ForumStatistics;
import com.wellaren.manager.ForumRepository.ServiceResponse;
import com.wellaren.task.BackgroundTask;
import com.wellaren.util.ColorUtils;
import com.wellaren.util.ErrorLogger;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.fixed.match.lnyhtj_ecq_fwvhpmpq.R;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.prototypes.CardWithList;
import it.gmariotti.cardslib.library.view.CardViewNative;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public final class ForumStatisticsFragment extends Fragment {
  /**
   * Assigned in onCreate, before onCreateView reads the theme from it; the loader, the card and
   * the menu also use it for the repository, the theme and resources.
   */
  protected ApplicationContext appContext;
  /**
   * Bundle.getLong returns 0 when "ARG_MODULE_ID" is absent, so a missing argument loads module 0.
   */
  protected long moduleId;

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Without this call onCreateOptionsMenu is never invoked and the refresh item does not appear.
    setHasOptionsMenu(true);
    appContext = (ApplicationContext) getActivity().getApplicationContext();
  }

  @Override
  public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = null;
    // Each "DARK" theme check must match its counterparts in getChildLayoutId() and HeaderCard, or the
    // card, rows and title would mix themes.
    if (appContext.themeManager.theme.PrimaryBgColor.equals("DARK")) {
      // Inflated with a null parent, so the view is not attached here; the fragment manager adds
      // the returned view to its container.
      view = inflater.inflate(R.layout.forum_statistics_dark, null);
    }
    else {
      view = inflater.inflate(R.layout.forum_statistics_light, null);
    }
    return view;
  }

  @Override
  public final void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    moduleId = getArguments().getLong("ARG_MODULE_ID");

    account = appContext.forumRepository.getAccountState(moduleId);

    // Looked up through the activity rather than the fragment's view, so these ids must be in the
    // activity's hierarchy once this fragment's layout is attached.
    statisticsCard = (CardViewNative) getActivity().findViewById(R.id.card_statistics_stats);
    // Both views start hidden, so neither shows until onPostExecute decides which one fits the
    // result.
    statisticsCard.setVisibility(View.GONE);

    emptyView = (TextView) getActivity().findViewById(R.id.empty);
    emptyView.setVisibility(View.GONE);

    // Kept in a field so onOptionsItemSelected can check its status before starting another load.
    statisticsLoader = new StatisticsLoader();
    statisticsLoader.execute();
  }

  //-------------------------------------
  // Statistics
  //-------------------------------------

  private CardViewNative statisticsCard;
  private TextView emptyView;

  private StatisticsLoader statisticsLoader;

  /**
   * Shows the progress bar, fetches a ServiceResponse of statistics through fetchStatistics, and
   * turns it into card rows or the empty view.
   */
  private final class StatisticsLoader extends BackgroundTask {

    @Override
    protected final void onPreExecute() {
      try {
        // getView() can be null if the view is already gone; the exception is logged and the load
        // still runs.
        View progressBar = getView().findViewById(R.id.progress);
        progressBar.setVisibility(View.VISIBLE);
      } catch (Exception ex) {
        ErrorLogger.log(ex);
      }
    }

    @Override
    protected final Object doInBackground() {
      return fetchStatistics();
    }

    @Override
    protected final void onPostExecute(Object result) {
      @SuppressWarnings("unchecked")
      ServiceResponse<ForumStatistics> response = (ServiceResponse<ForumStatistics>) result;

      // A result that arrives after the fragment is detached is dropped, because getString and
      // getActivity need an attached fragment.
      if (!isAdded()) {
        return;
      }

      if (response != null && response.success && response.data != null) {
        // The default DecimalFormat follows the device locale and groups digits, so 12345 shows as
        // "12,345" in an English locale.
        DecimalFormat f = new DecimalFormat();

        List<StatisticRow> statistics = new ArrayList<StatisticRow>();

        // Rows are added in a fixed order (threads, posts, members, active members, online,
        // guests), and a null count is left out rather than shown as zero.
        if (response.data.totalThreads != null) {
          StatisticRow statisticRow = new StatisticRow();
          statisticRow.label = getString(R.string.total_threads);
          statisticRow.value = f.format(response.data.totalThreads);
          statistics.add(statisticRow);
        }

        if (response.data.totalPosts != null) {
          StatisticRow statisticRow = new StatisticRow();
          statisticRow.label = getString(R.string.total_posts);
          statisticRow.value = f.format(response.data.totalPosts);
          statistics.add(statisticRow);
        }

        if (response.data.totalMembers != null) {
          StatisticRow statisticRow = new StatisticRow();
          statisticRow.label = getString(R.string.total_members);
          statisticRow.value = f.format(response.data.totalMembers);
          statistics.add(statisticRow);
        }

        if (response.data.activeMembers != null) {
          StatisticRow statisticRow = new StatisticRow();
          statisticRow.label = getString(R.string.active_members);
          statisticRow.value = f.format(response.data.activeMembers);
          statistics.add(statisticRow);
        }

        if (response.data.totalOnline != null) {
          StatisticRow statisticRow = new StatisticRow();
          statisticRow.label = getString(R.string.total_online);
          statisticRow.value = f.format(response.data.totalOnline);
          statistics.add(statisticRow);
        }

        if (response.data.guestOnline != null) {
          StatisticRow statisticRow = new StatisticRow();
          statisticRow.label = getString(R.string.guest_online);
          statisticRow.value = f.format(response.data.guestOnline);
          statistics.add(statisticRow);
        }

        if (statistics.size() > 0) {
          StatisticsCard card = new StatisticsCard(appContext);
          card.statistics = statistics;
          // statistics must be assigned before this call. initChildren() iterates it and throws a
          // NullPointerException if it is still null.
          card.init();
          // The first load sets the card; later loads replace the card in the same view.
          if (statisticsCard.getCard() == null) {
            statisticsCard.setCard(card);
          }
          else {
            statisticsCard.replaceCard(card);
          }
          statisticsCard.setVisibility(View.VISIBLE);
          emptyView.setVisibility(View.GONE);
        }
        else {
          // A successful response whose counts are all null shows the empty view with no toast.
          statisticsCard.setVisibility(View.GONE);
          emptyView.setVisibility(View.VISIBLE);
        }
      }
      else {
        statisticsCard.setVisibility(View.GONE);
        emptyView.setVisibility(View.VISIBLE);

        // Show the error message
        if (response != null && response.message != null && response.message.length() > 0) {
          String error = response.message;
          Toast.makeText(getActivity(), error, Toast.LENGTH_LONG).show();
        }
      }

      try {
        if (getView() != null) {
          final ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);
          Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
          // The fade animation alone leaves the bar's visibility unchanged; FadeOutListener sets
          // it to GONE when the fade ends so the bar does not reappear.
          anim.setAnimationListener(new FadeOutListener(progressBar));
          progressBar.startAnimation(anim);
        }
      } catch (Exception e) {
        ErrorLogger.log(e);
      }
    }

    @Override
    protected final void onCancelled() {
    }

    /**
     * Any exception is logged and turned into a null result, which onPostExecute handles like a
     * failed response.
     */
    private ServiceResponse<ForumStatistics> fetchStatistics() {
      try {
        // The account state is refreshed only when it has no statistics yet. account is read
        // once in onActivityCreated, so a reload reuses that same object.
        if (account.statistics == null) {
          appContext.forumRepository.refreshAccountState(moduleId);
        }
        return appContext.forumRepository.getForumStatistics(moduleId);
      } catch (Exception ex) {
        ErrorLogger.log(ex);
      }
      return null;
    }

  }

  /**
   * Built by onPostExecute, which assigns statistics and then calls init(); the list card calls
   * initCardHeader, initCard and initChildren, fills each row through setupChildView, and takes
   * each row's layout from getChildLayoutId.
   */
  public final class StatisticsCard extends CardWithList {

    List<StatisticRow> statistics;

    public StatisticsCard(Context context) {
      super(context);
    }

    @Override
    protected final CardHeader initCardHeader() {
      // iconUrl is not set anywhere in this class, so setupInnerViewElements hides the header
      // icon.
      HeaderCard header = new HeaderCard(mContext);
      header.mTitle = getString(R.string.statistics);
      return header;
    }

    @Override
    protected final void initCard() {
      this.a(false);
    }

    /**
     * Rebuilt on each initChildren call, so it holds exactly one RowItem per entry in statistics.
     */
    private List<CardWithList.ListObject> rows;

    @Override
    protected final List<CardWithList.ListObject> initChildren() {
      // Init row
      rows = new ArrayList<CardWithList.ListObject>();

      for (StatisticRow statistic : statistics) {
        // New item
        RowItem item = new RowItem(this);

        // Row props
        item.label = statistic.label;
        item.value = statistic.value;

        // Every row uses the same icon; only the label and value differ.
        item.iconRes = R.drawable.ic_view_list_grey600_18dp;

        rows.add(item);
      }
      return rows;
    }

    @Override
    public final View setupChildView(CardWithList.ListObject row, View view) {
      // Get TextViews
      TextView label = (TextView) view.findViewById(R.id.row_label);
      TextView value = (TextView) view.findViewById(R.id.row_value);
      ImageView icon = (ImageView) view.findViewById(R.id.icon);

      RowItem item = (RowItem) row;

      label.setText(item.label);
      // Values longer than 20 characters are cut to their first 19 plus "...", so a 25-character
      // value shows as 22 characters; a value of exactly 20 is shown whole. Tapping the row toasts
      // the full value.
      if (item.value.length() > 20) {
        value.setText(item.value.substring(0, 19) + "...");
      }
      else {
        value.setText(item.value);
      }

      icon.setImageResource(item.iconRes);
      // The same semi-transparent tint is applied to every row icon in both themes.
      icon.setColorFilter(Color.argb(200, 60, 178, 239));

      // Return the filled view
      return view;
    }

    @Override
    public final int getChildLayoutId() {
      if (appContext.themeManager.theme.PrimaryBgColor.equals("DARK")) {
        return R.layout.forum_statistics_cardwithlist_item_dark;
      }
      else {
        return R.layout.forum_statistics_cardwithlist_item_light;
      }
    }

    // ------------------------
    // MODELS
    // ------------------------

    /**
     * Header card
     */
    public final class HeaderCard extends CardHeader {
      public String iconUrl;
  
      /**
       * Constructor with {@link android.content.Context}.
       *
       * @param context
       */
      public HeaderCard(Context context) {
        // One header layout serves both themes; only the title color changes, in
        // setupInnerViewElements.
        super(context, R.layout.forum_statistics_cardwithlist_header_info);
      }

      @Override
      public final void setupInnerViewElements(View view) {
        if (view != null) {
          // Retrieve elements
          SimpleDraweeView icon = (SimpleDraweeView) view.findViewById(R.id.card_header_ico);
          // Each header element is optional: if the layout lacks one, it is skipped and no error
          // is raised.
          if (icon != null) {
            if (TextUtils.isEmpty(iconUrl)) {
              icon.setVisibility(View.GONE);
            }
            else {
              try {
                // A parse or controller failure is logged and leaves the icon as it was.
                final Uri uriIconUrl = Uri.parse(iconUrl);
                icon.setController(Fresco.newDraweeControllerBuilder()
                    .setImageRequest(ImageRequestBuilder.newBuilderWithSource(uriIconUrl).build())
                    .setTapToRetryEnabled(false)
                    .setOldController(icon.getController())
                    .build());
              } catch (Exception ex) {
                ErrorLogger.log(ex);
              }
            }
          }

          TextView title = (TextView) view.findViewById(R.id.card_header_title);
          if (title != null) {
            // mTitle holds the localized "statistics" string assigned in initCardHeader.
            title.setText(mTitle);
            if (appContext.themeManager.theme.PrimaryBgColor.equals("DARK")) {
              title.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
            }
            else {
              title.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
            }
          }
        }
      }
    }
  
    /**
     * Row model
     */
    public final class RowItem extends CardWithList.DefaultListObject {
      public String label;
      public String value;
      public int iconRes;

      /**
       * Each row gets its own click listener. The listener casts the clicked row back to RowItem,
       * so it works only for rows built by initChildren.
       */
      public RowItem(Card card) {
        super(card);
        // Set onClick listener
        setOnItemClickListener(new CardWithList.OnItemClickListener() {
          @Override
          public final void onItemClick(CardWithList.ListObject row) {
            RowItem item = (RowItem) row;
            // The application context keeps the toast independent of the activity; it shows the
            // full value even when the row shows a truncated one.
            Toast.makeText(appContext, item.value, Toast.LENGTH_LONG).show();
          }
        });
      }
    }
  }

  //-------------------------------------
  // Options menu
  //-------------------------------------

  @Override
  public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
    inflater.inflate(R.menu.forum_statistics_option_menu, menu);
    try {
      // If the menu resource lacks this id, m_refresh is null; the NullPointerException is caught
      // and logged below.
      MenuItem m_refresh = menu.findItem(R.id.menu_refresh);
      // A white contrast color selects the white icon, and black selects the black one. An
      // unparsable color string makes parseColor throw, which is logged, and the menu keeps its
      // default icon.
      if (ColorUtils.getContrastColor(Color.parseColor(appContext.themeManager.theme.ActionBarBgColor)) == Color.WHITE) {
        m_refresh.setIcon(R.drawable.ic_refresh_white_24dp);
      }
      else {
        m_refresh.setIcon(R.drawable.ic_refresh_black_24dp);
      }
    } catch (Exception e) {
      ErrorLogger.log(e);
    }
  }

  @Override
  public final boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
    case R.id.menu_refresh: {
      // Taps while a load is running are ignored, so only one loader at a time updates the card
      // and the progress bar.
      if (statisticsLoader == null || statisticsLoader.status == BackgroundTask.Status.FINISHED) {
        statisticsLoader = new StatisticsLoader();
        statisticsLoader.execute();
      }
      break;
    }
    default:
      break;
    }

    // The refresh case returns whatever super returns rather than true.
    return super.onOptionsItemSelected(item);
  }

  @Override
  public final void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Request code 111 starts a new load whatever resultCode is, and without checking for a
    // running loader.
    if (requestCode == 111) {
      statisticsLoader = new StatisticsLoader();
      statisticsLoader.execute();
    }
  }

  /**
   * Read once in onActivityCreated; fetchStatistics checks its statistics field to decide whether
   * to refresh the account state first.
   */
  private AccountState account;

  /**
   * Holds the progress bar that onPostExecute fades out and hides it when the animation ends; the
   * start and repeat callbacks do nothing.
   */
  final class FadeOutListener implements Animation.AnimationListener {
    private ProgressBar progressBar;

    public FadeOutListener(ProgressBar progressBar) {
      this.progressBar = progressBar;
    }

    @Override
    public final void onAnimationStart(Animation animation) {
    }

    @Override
    public final void onAnimationRepeat(Animation animation) {
    }

    @Override
    public final void onAnimationEnd(Animation animation) {
      progressBar.setVisibility(View.GONE);
    }
  }

}
