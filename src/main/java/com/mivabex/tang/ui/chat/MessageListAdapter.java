/*
 * Backs the chat list: it holds the messages, binds each row through a view holder, and routes
 * taps on audio bubbles, error icons and phone numbers to playback, downloads, resends and calls.
 * getView reuses rows, links holder and model both ways through setModel, then warp fills the time
 * header and one side of the row. Audio plays from a local or already downloaded file; otherwise a
 * download starts and the model is marked willPlay. Holder methods such as startPlay, onFail and
 * onDownLoadSuccess change a row's indicators without rebinding it.
 */
package com.mivabex.tang.ui.chat;

import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mivabex.tang.AppEnv;
import com.mivabex.tang.R;
import com.mivabex.tang.data.AccountManager;
import com.mivabex.tang.data.MessageModel;
import com.mivabex.tang.view.CircleImageView;
import com.mivabex.tang.view.LinkModel;
import com.mivabex.tang.view.LinkTouchMovementMethod;
import com.mivabex.tang.view.TouchableSpan;

import common.audio.PlayManager;
import common.utils.AppUtils;
import common.utils.DebugLog;
import common.utils.ToastUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Every row inflates both the incoming and the outgoing layout. Messages with character FROM use
 * the "from" side, and all others use the "to" side.
 */
public class MessageListAdapter extends BaseAdapter {
	/**
	 * Row order is display order; index 0 is the top row, which is why history is inserted at the
	 * front.
	 */
	private List<MessageModel> mData = new ArrayList<MessageModel>();
	/**
	 * Kept as ChatActivity rather than a plain Context because phone taps go to its startCall.
	 */
	private ChatActivity context;
	LayoutInflater mLayoutInflater;
	
	public MessageListAdapter(ChatActivity context){
		this.context = context;
		mLayoutInflater = LayoutInflater.from(context);	
	}
	
	/**
	 * Replaces the contents of mData rather than keeping the caller's list, so later changes to
	 * that list do not reach the adapter.
	 */
	public void setData(List<MessageModel> data){
		mData.clear();
		mData.addAll(data);
		notifyDataSetChanged();
	}
	
	public void addMessage(MessageModel message){
		mData.add(message);
		notifyDataSetChanged();
	}

	/**
	 * Unlike the other mutators this does not call notifyDataSetChanged, so the caller must do
	 * that before the list view reads the new size.
	 */
	public void addMessages(List<MessageModel> message){
		mData.addAll(message);
	}

	/**
	 * Prepends, keeping the given list's order; for rows [c, d] and history [a, b] the result is
	 * [a, b, c, d].
	 */
	public void addHistoryMessages(List<MessageModel> message){
		mData.addAll(0, message);
		notifyDataSetChanged();
	}
	
	public void resetMessages(List<MessageModel> message){
		mData.clear();
		mData.addAll(message);
		notifyDataSetChanged();
	}
	
	public void startCall(String phone){
		context.startCall(phone);
	}

	/**
	 * Returns the live list, so changes made through it bypass notifyDataSetChanged.
	 */
	public List<MessageModel> getDatas(){
		return mData;
	}
	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Object getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they shift whenever history is prepended.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MessageItemHolder holder = null;
		View v = convertView;
		// A new row looks up its views once and stores the holder as the tag; a reused row takes
		// the holder back from getTag.
		if (v == null){
			v = mLayoutInflater.inflate(R.layout.message_item_layout, null);
			holder = new MessageItemHolder();		
			holder.messageTime = (TextView) v.findViewById(R.id.message_time);
			holder.messageFromLayout = (RelativeLayout) v.findViewById(R.id.message_from_layout);
			holder.messageFromHead = (CircleImageView) v.findViewById(R.id.message_from_head);
			holder.messageFromContentText = (TextView) v.findViewById(R.id.message_from_content_text);
			holder.fromMessageLoad = (ProgressBar) v.findViewById(R.id.from_message_load);
			holder.fromMessageError = (ImageView) v.findViewById(R.id.from_message_error);
			holder.messageToLayout = (RelativeLayout) v.findViewById(R.id.message_to_layout);
			holder.messageToHead = (CircleImageView) v.findViewById(R.id.message_to_head);;
			holder.toMessageLoad = (ProgressBar) v.findViewById(R.id.to_message_load);
			holder.toMessageError = (ImageView) v.findViewById(R.id.to_message_error);
			holder.messageToContentText = (TextView) v.findViewById(R.id.message_to_content_text);
			holder.messageToContentAudio = v.findViewById(R.id.message_to_content_audio);
			holder.messageFromContentAudio = v.findViewById(R.id.message_from_content_audio);
			holder.messageFromAudioTime = (TextView)v.findViewById(R.id.message_from_audio_time);
			holder.messageToAudioTime = (TextView)v.findViewById(R.id.message_to_audio_time);
			holder.hasDeal = (ImageView)v.findViewById(R.id.has_deal);
			holder.messageFromAudioPlay = (ImageView)v.findViewById(R.id.message_from_audio_play);
			holder.messageToAudioPlay = (ImageView)v.findViewById(R.id.message_to_audio_play);
			v.setTag(holder);
		} else {
			holder = (MessageItemHolder) v.getTag();
		}
		// setModel must run before warp, since warp and every click handler read the holder's
		// current model.
		holder.setModel(mData.get(position));
		// The row's id is its current position and changes each time the row is reused.
		v.setId(position);
		holder.warp();
		return v;
	}

	/**
	 * Caches one row's views and keeps the model it shows; the model gets a back link to it, so
	 * row state can be updated in place.
	 */
	public class MessageItemHolder{
		public View rootView;
		public TextView messageTime;
		public RelativeLayout messageFromLayout;
		public CircleImageView messageFromHead;
		public TextView messageFromContentText;
		public ProgressBar fromMessageLoad;
		public ImageView fromMessageError;
		public RelativeLayout messageToLayout;
		public CircleImageView messageToHead;
		public ProgressBar toMessageLoad;
		public ImageView toMessageError;
		public TextView messageToContentText;
		public View messageToContentAudio;
		public View messageFromContentAudio;
		public TextView messageFromAudioTime;
		public TextView messageToAudioTime;
		public FrameLayout other;
		public ImageView hasDeal;
		public ImageView messageFromAudioPlay;
		public ImageView messageToAudioPlay;
		private MessageModel model;
		/**
		 * The play icon's background animation for the side in use; warp assigns it, so startPlay
		 * and stopPlay must not run before the first warp.
		 */
		private AnimationDrawable anim;
		/**
		 * amPm stays empty until warp chooses a prefix; both patterns are reapplied before each
		 * format.
		 */
		String amPm = "";
		private SimpleDateFormat format = new SimpleDateFormat(amPm + " HH:mm");
		private SimpleDateFormat showDayFormat = new SimpleDateFormat("yyyy年MM月dd日 " + amPm + " HH:mm");
		/**
		 * One Date reused for every bind to avoid an allocation per row.
		 */
		private Date date = new Date();
		
		public void setModel(MessageModel model) {
			
			// Clears the back link from the model this recycled row showed before, so only one
			// holder ever points at a given model.
			if (this.model != null){
				this.model.holder = null;
			}
			this.model = model;
			 model.holder = this;
		}
		
		public void warp(){
			if (model.is_show_time){
				messageTime.setVisibility(View.VISIBLE);
				long time;
				// Only character TO messages not yet sent show local_time; all others show
				// create_time.
				if (model.character == MessageModel.SOURCE.TO && model.getStatus() != MessageModel.STATUS.SEND_SUCCESS) {
					time = model.local_time;
				} else {
					time = model.create_time;
				}
				// getHours reads the default time zone; hours 12 to 23 take 下午. For example 13:05
				// formats as "下午 13:05", still on a 24-hour clock.
				date.setTime(time);
				if (date.getHours() > 11) {
					amPm = "下午";
				} else {
					amPm = "上午";
				}
				format.applyPattern(amPm + " HH:mm");
				showDayFormat.applyPattern("yyyy年MM月dd日 " + amPm + " HH:mm");
				if (model.is_show_month) {
					messageTime.setText(showDayFormat.format(date));
				} else if (model.is_show_time) {
					messageTime.setText(format.format(date));
				}
			} else {
				messageTime.setVisibility(View.GONE);
			}
			// Only SOURCE.FROM takes the incoming side; every other character value goes to
			// initTo.
			if (model.character == MessageModel.SOURCE.FROM){
				anim = (AnimationDrawable)messageFromAudioPlay.getBackground();
				initFrom();
			} else {
				anim = (AnimationDrawable)messageToAudioPlay.getBackground();
				initTo();
			}
		}
		
		private void initFrom() {
			// Every view is reset here because a reused row may still hold the other side's or
			// another status's state.
			messageFromLayout.setVisibility(View.VISIBLE);
			messageToLayout.setVisibility(View.GONE);
			messageFromHead.setUrl(model.head_url, AppEnv.DEFAULT_HEAD_POSTMAN);
			fromMessageError.setVisibility(View.INVISIBLE);
			fromMessageLoad.setVisibility(View.INVISIBLE);
			hasDeal.setVisibility(View.GONE);
			if (model.message_type == MessageModel.MESSAGE_TYPE.AUDIO){
				messageFromContentAudio.setVisibility(View.VISIBLE);
				messageFromContentText.setVisibility(View.GONE);
				messageFromAudioTime.setText(model.playTime + "\"");
				ViewGroup.LayoutParams params = messageFromContentAudio.getLayoutParams();
				// The bubble width grows with the clip's voice_time, so longer clips draw longer
				// bubbles.
				params.width = AppEnv.getAudioBubbleLength(model.voice_time);
				messageFromContentAudio.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						// A tap on a playing clip stops it; otherwise every willPlay flag is
						// cleared first, so at most one message waits to play.
						if (model.isPalying){
							PlayManager.getInstance().stop();
						} else {
							for(MessageModel messageModel : mData){
								messageModel.willPlay = false;
							}
							if (!TextUtils.isEmpty(model.voice_url)){
								if (FileDownloadManager.getInstance().isAudioExists(model.voice_url)){
									PlayManager.getInstance().play(FileDownloadManager.getInstance().getAudioPath(model.voice_url), model);
								} else {
									
									// DOWNLOADING makes the status switch show the spinner when this
									// row is bound again.
									model.setStatus(MessageModel.STATUS.DOWNLOADING);
									FileDownloadManager.getInstance().load(model.voice_url);
									for(MessageModel messageModel : mData){
										messageModel.willPlay = false;
									}
									// play as soon as the download finishes
									model.willPlay = true;
									fromMessageLoad.setVisibility(View.VISIBLE);
								}
							} else {
								ToastUtil.showToast("语音文件丢失", Toast.LENGTH_SHORT);
							}
						}
					}
				});
				initPlayStatus();
				// The unread marker is visible unless is_deal equals 1.
				hasDeal.setVisibility(model.is_deal == 1?View.GONE:View.VISIBLE);
				// Retrying a failed download sets DOWNLOADING, saves it through MessageManager,
				// then replays the bubble tap, reusing the same cache check and download path.
				fromMessageError.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						model.setStatus(MessageModel.STATUS.DOWNLOADING);
						MessageManager.getInstance().updateStatus(model);
						messageFromContentAudio.performClick();
					}
				});
			} else {
				messageFromContentText.setVisibility(View.VISIBLE);
				messageFromContentAudio.setVisibility(View.GONE);
				// Incoming text uses the blue link color, outgoing text uses white.
				initTextView(messageFromContentText, model.text_message, true);
				messageFromContentText.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

					}
				});
			}
			// Visibilities were reset at the top of this method, so only DOWNLOADING and
			// DOWNLOAD_FAIL show anything; DOWNLOAD_SUCCESS and any other status leave both hidden.
			switch (model.getStatus()) {
			case MessageModel.STATUS.DOWNLOADING:
				fromMessageLoad.setVisibility(View.VISIBLE);
				break;
			case MessageModel.STATUS.DOWNLOAD_SUCCESS:
				fromMessageLoad.setVisibility(View.INVISIBLE);
				break;
			case MessageModel.STATUS.DOWNLOAD_FAIL:
				fromMessageError.setVisibility(View.VISIBLE);
				break;
			}
		}
		
		private void initTo() {
			DebugLog.v("url", "=======initTo===");
			// Outgoing rows always show the signed-in account's avatar, not one stored on the
			// message.
			messageToHead.setUrl(AccountManager.getInstance().getAccount().getHeadUrl(), AppEnv.DEFAULT_HEAD_USER);
			messageFromLayout.setVisibility(View.GONE);
			messageToLayout.setVisibility(View.VISIBLE);
			toMessageError.setVisibility(View.GONE);
			toMessageLoad.setVisibility(View.GONE);
			// Set on every bind so the listener resends the model this row shows now.
			toMessageError.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					resend();
				}
			});
			if (model.message_type == MessageModel.MESSAGE_TYPE.AUDIO){
				messageToContentAudio.setVisibility(View.VISIBLE);
				messageToContentText.setVisibility(View.GONE);
				// Before playback the label shows voice_time; during playback it shows playTime.
				messageToAudioTime.setText(model.voice_time + "\"");
				ViewGroup.LayoutParams params = messageToContentAudio.getLayoutParams();
				params.width = AppEnv.getAudioBubbleLength(model.voice_time);
				messageToContentAudio.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						if (model.isPalying){
							PlayManager.getInstance().stop();
						} else {
							for(MessageModel messageModel : mData){
								messageModel.willPlay = false;
							}
							// new File(null) throws NullPointerException, so a missing local_path
							// is caught and leaves file null, which falls through to voice_url.
							File file = null;
							try{
								file = new File(model.local_path);
							} catch (Exception e){
								
							}
							if (file != null && file.exists()){
								if (!TextUtils.isEmpty(model.local_path)){
									PlayManager.getInstance().play(model.local_path, model);
								}
							} else {
								if (!TextUtils.isEmpty(model.voice_url)){
									if (FileDownloadManager.getInstance().isAudioExists(model.voice_url)){

										PlayManager.getInstance().play(FileDownloadManager.getInstance().getAudioPath(model.voice_url), model);
									} else {
										// Unlike the incoming side, no status change or spinner is
										// shown here; only willPlay marks the clip to play once
										// the download finishes.
										FileDownloadManager.getInstance().load(model.voice_url);
										for(MessageModel messageModel : mData){
											messageModel.willPlay = false;
										}
										model.willPlay = true;
									}
								} else {
									ToastUtil.showToast("语音文件丢失", Toast.LENGTH_SHORT);
								}
							}
						}
					}
				});
				initPlayStatus();
			} else {
				messageToContentText.setVisibility(View.VISIBLE);
				messageToContentAudio.setVisibility(View.GONE);
				initTextView(messageToContentText, model.text_message, false);
				messageToContentText.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

					}
				});
			}
			// Uploading, uploaded and sending show the spinner, and a failed upload or send shows
			// the error icon. Any other status leaves both hidden, as reset above.
			switch (model.getStatus()){		
			case MessageModel.STATUS.UPLOADING:
			case MessageModel.STATUS.UPLOAD_SUCESS:
			case MessageModel.STATUS.SENDING:
				toMessageLoad.setVisibility(View.VISIBLE);
				break;
			case MessageModel.STATUS.UPLOAD_FAIL:
			case MessageModel.STATUS.SEND_FIAL:
				toMessageError.setVisibility(View.VISIBLE);
				break;
			}
		}

		// turns runs of 8 or more digits into tappable phone-number spans
		private void initTextView(TextView tv, String content, boolean isFrom){
			if (TextUtils.isEmpty(content)){
				tv.setText(content);
			} else {
				try{
					String color;
					if (isFrom){
						color = "#44b8ed";
					} else {
						color = "#ffffff";

					}
					// Example: "tel 12345678" gets one tappable span from index 4 to 12, while a
					// run of 7 digits gets none.
					SpannableStringBuilder style = new SpannableStringBuilder(content);
					Pattern pattern = Pattern
							.compile("[0-9]{8,}");
					Matcher matcher = pattern.matcher(content);
					while (matcher.find()) {
						LinkModel link = new LinkModel();
						link.start = matcher.start();
						link.end = matcher.end();
						link.code = matcher.group(0);

						// This transparent background span covers the whole text and is set again
						// for each match found.
						style.setSpan(new BackgroundColorSpan(
										Color.parseColor("#00000000")), 0,
								content.length(),
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						style.setSpan(new TouchableSpan(link.code, Color
										.parseColor(color), Color
										.parseColor("#296e8e"),
										new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												Object tag = v.getTag();
												if (tag != null) {
													startCall((String)tag);

												}
											}
										}), matcher.start(), matcher.end(),
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
					tv.setText(style);
					tv.setMovementMethod(LinkTouchMovementMethod.getInstance());
				} catch (Exception e){
					tv.setText("");
				}
			}


		}
		private void resend(){
			DebugLog.v(MessageManager.TAG,getClass().getSimpleName() + ":========resend :" + AppUtils.gson.toJson(model));
			// has_try and the status are set before sendMessage, so the manager sees them. Voice
			// messages without a voice_url get DOWNLOADING; everything else gets SENDING.
			model.has_try = true;
			if (model.message_type == MessageModel.MESSAGE_TYPE.AUDIO){
				if (TextUtils.isEmpty(model.voice_url)){
					model.setStatus(MessageModel.STATUS.DOWNLOADING);
				} else {
					model.setStatus(MessageModel.STATUS.SENDING);
				}
			} else {
				model.setStatus(MessageModel.STATUS.SENDING);
			}
			// The spinner shows at once instead of waiting for the row to be bound again.
			toMessageError.setVisibility(View.INVISIBLE);
			toMessageLoad.setVisibility(View.VISIBLE);
			MessageManager.getInstance().sendMessage(model);
		}

		/**
		 * Runs on each bind, so a reused row picks up the animation and time label for its new
		 * model.
		 */
		private void initPlayStatus() {
			if (model.isPalying){
				startPlay();
			} else {
				stopPlay();
			}

		}
		
		public void updatePlayTime(){
			if (model.character == MessageModel.SOURCE.FROM){
				messageFromAudioTime.setText(model.playTime + "\"");
			} else {
				messageToAudioTime.setText(model.playTime + "\"");
			}
		}
		
		/**
		 * Puts the full clip length back in the label and rewinds the animation to its first
		 * frame.
		 */
		public void stopPlay(){
			if (model.character == MessageModel.SOURCE.FROM){
				messageFromAudioTime.setText(model.voice_time + "\"");
			} else {
				messageToAudioTime.setText(model.voice_time + "\"");
			}
			anim.stop();
			anim.selectDrawable(0);
		}
		
		public void startPlay(){
			// Hides the unread marker once playback starts.
			hasDeal.setVisibility(View.GONE);
			if (model.character == MessageModel.SOURCE.FROM){
				messageFromAudioTime.setText(model.playTime + "\"");
			} else {
				messageToAudioTime.setText(model.playTime + "\"");
			}
			anim.start();
		}
		public void onSuccess(){
			toMessageError.setVisibility(View.INVISIBLE);
			toMessageLoad.setVisibility(View.INVISIBLE);
		}
		
		public void onFail(){
			toMessageLoad.setVisibility(View.INVISIBLE);
			toMessageError.setVisibility(View.VISIBLE);
		}
		
		public void onUploadFail(){
			toMessageLoad.setVisibility(View.INVISIBLE);
			toMessageError.setVisibility(View.VISIBLE);
		}
		
		/**
		 * The spinner stays visible after an upload, matching initTo, which shows it for
		 * UPLOAD_SUCESS while the send is still ahead.
		 */
		public void onUploadSuccess(){
			toMessageLoad.setVisibility(View.VISIBLE);
			toMessageError.setVisibility(View.INVISIBLE);
		}
		
		public void onDownLoadSuccess(){
			fromMessageLoad.setVisibility(View.INVISIBLE);
			fromMessageError.setVisibility(View.INVISIBLE);
		}
		
		public void onDownLoadFail() {
			fromMessageLoad.setVisibility(View.INVISIBLE);
			fromMessageError.setVisibility(View.VISIBLE);
		}
	}
}
