/*
 * Shows meetings in list rows and opens MeetingbeingDetailActivity for the tapped one. Rows are
 * recycled with a ViewHolder stored as the row's tag. Each bind writes the name, then derives the
 * date, the HH:mm start and a duration in hours from two "yyyy-MM-dd HH:mm:ss" strings. The
 * adapter reads the caller's own list for counts, rows and taps, so both sides see the same data.
 */
package cn.jalvonex.YaYaLive.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.jalvonex.YaYaLive.MeetingbeingDetailActivity;
import cn.jalvonex.YaYaLive.R;
import cn.jalvonex.YaYaLive.bean.Meetinglv;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * 正在直播adapter
 */
public class LVadapter_meeting_being extends BaseAdapter {

    private ArrayList<Meetinglv.ContentBean> list;
    private Context context;
    ViewHolder holder = null;
    private Activity activity;
    private static final String TAG = "createactivity";

    /**
     * Only an Activity works as the context here, because the cast fails with ClassCastException
     * for any other kind.
     */
    public LVadapter_meeting_being(Context context, ArrayList<Meetinglv.ContentBean> list) {
        this.context = context;
        this.list = list;
        activity =(Activity)context;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so an id names a slot in the list, not a particular meeting.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // When the list view offers no recycled row, a new one is inflated without attaching it to
        // parent, and its holder is saved in the tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.meeting_listview_item, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.meeting_name.setText(list.get(position).getMeetingname());
        // Parsing needs both strings in "yyyy-MM-dd HH:mm:ss"; on failure only the name is shown
        // and the other fields are emptied.
        try {
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String startdata = list.get(position).getLivestarttime();
            String enddata = list.get(position).getLiveendtime();
            long start_mills = df.parse(startdata).getTime(); //获取开始时间毫秒数
            long end_mills = df.parse(enddata).getTime(); //获取结束时间毫秒数
            // Both formatters below use the default time zone, the same one the parser used, so
            // the start's own date and clock time come back out.
            Date l_date=new Date(start_mills);
            SimpleDateFormat simpleDateFormat=new SimpleDateFormat("yyyy-MM-dd");//会议日期
            SimpleDateFormat simpleDateFormatHM = new SimpleDateFormat("HH:mm");//会议时间段
            String datee=simpleDateFormat.format(l_date);
            String hmtime =simpleDateFormatHM.format(l_date);
            holder.meeting_date.setText(datee);
            holder.meeting_time.setText(hmtime);
            // For example, 14:00:00 to 14:45:00 gives 2700 seconds, which divided by 3600.0 is
            // 0.75 hours.
            long minus  = (end_mills-start_mills)/1000;//相减得到秒
            double hour= minus/3600.0;
            // One decimal at most: the 0.75 from that example appears as 0.8, and a whole number
            // like 2.0 appears as 2.
            DecimalFormat decimalFormat = new DecimalFormat("#.#");
            String hours = decimalFormat.format(hour);
            holder.meeting_des.setText("时长"+hours+"小时");
        } catch (ParseException e) {
            e.printStackTrace();
            holder.meeting_date.setText("");
            holder.meeting_time.setText("");
            holder.meeting_des.setText("");
        }
        // Binding sets a fresh listener with this position each time; the meeting is looked up in
        // the list only when the row is tapped.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context,MeetingbeingDetailActivity.class);
                intent.putExtra("meetingname",list.get(position).getMeetingname());
                intent.putExtra("meetingid",list.get(position).getMeetingid());
                activity.startActivity(intent);
            }
        });


        return convertView;
    }

    /**
     * Keeps references to the row's four text views so rebinding a recycled row needs no new
     * lookups.
     */
    class ViewHolder {
        public TextView meeting_name;
        public TextView meeting_date;
        public TextView meeting_time;
        public TextView meeting_des;


        public ViewHolder(View convertView) {
            meeting_name = (TextView) convertView.findViewById(R.id.meeting_name);
            meeting_date = (TextView) convertView.findViewById(R.id.date);
            meeting_time = (TextView) convertView.findViewById(R.id.time);
            meeting_des = (TextView) convertView.findViewById(R.id.description);
        }
    }


}
