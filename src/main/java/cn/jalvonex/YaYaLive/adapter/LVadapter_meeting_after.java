/*
 * Binds meeting records to list rows and opens MeetingafterDetailActivity when a row is tapped.
 * getView reuses recycled rows through a ViewHolder kept in each row's tag, sets the name, then
 * parses the start and end times to show a date, a start time and a duration in hours. The adapter
 * holds the caller's list itself, not a copy, so later changes by the caller appear after
 * notifyDataSetChanged.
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

import cn.jalvonex.YaYaLive.MeetingafterDetailActivity;
import cn.jalvonex.YaYaLive.R;
import cn.jalvonex.YaYaLive.bean.Meetinglv;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class LVadapter_meeting_after extends BaseAdapter {

    private ArrayList<Meetinglv.ContentBean> list;
    private Context context;
    ViewHolder holder = null;
    private Activity activity;


    /**
     * The context must be an Activity, or this cast throws ClassCastException; it is also what
     * starts the detail screen.
     */
    public LVadapter_meeting_after(Context context, ArrayList<Meetinglv.ContentBean> list) {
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
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A null convertView means there is no row to recycle, so one is inflated and its views
        // are looked up once.
        if (convertView == null) {
            // Passing parent with false gives the row the parent's layout parameters without
            // attaching it, since the list view attaches rows itself.
            convertView = LayoutInflater.from(context).inflate(R.layout.meeting_listview_item, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.meeting_name.setText(list.get(position).getMeetingname());
        // Both times must match "yyyy-MM-dd HH:mm:ss"; if either fails to parse, the date, time
        // and duration fields are emptied so a recycled row shows nothing from another meeting.
        try {
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String startdata = list.get(position).getLivestarttime();
            String enddata = list.get(position).getLiveendtime();
            long start_mills = df.parse(startdata).getTime(); //获取开始时间毫秒数
            long end_mills = df.parse(enddata).getTime(); //获取结束时间毫秒数
            // Parsing and formatting both use the default time zone, so the date and HH:mm shown
            // are the fields of the start string.
            Date l_date=new Date(start_mills);
            SimpleDateFormat simpleDateFormat=new SimpleDateFormat("yyyy-MM-dd");//会议日期
            SimpleDateFormat simpleDateFormatHM = new SimpleDateFormat("HH:mm");//会议时间段
            String datee=simpleDateFormat.format(l_date);
            String hmtime =simpleDateFormatHM.format(l_date);
            holder.meeting_date.setText(datee);
            holder.meeting_time.setText(hmtime);
            // For example, a start of 09:00:00 and an end of 10:30:00 on the same day differ by
            // 5400 seconds, which gives 1.5 hours.
            long minus  = (end_mills-start_mills)/1000;//相减得到秒
            double hour= minus/3600.0;
            // At most one decimal is kept and trailing zeros are dropped, so 1.0 shows as 1 and
            // twenty minutes (0.333) shows as 0.3.
            DecimalFormat decimalFormat = new DecimalFormat("#.#");
            String hours = decimalFormat.format(hour);
            holder.meeting_des.setText("时长"+hours+"小时");
        } catch (ParseException e) {
            e.printStackTrace();
            holder.meeting_date.setText("");
            holder.meeting_time.setText("");
            holder.meeting_des.setText("");
        }
        // A new listener is set on every bind, so a recycled row opens the meeting it now shows;
        // the list is read again at tap time.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context,MeetingafterDetailActivity.class);
                intent.putExtra("meetingname",list.get(position).getMeetingname());
                intent.putExtra("meetingid",list.get(position).getMeetingid());
                activity.startActivity(intent);

            }
        });


        return convertView;
    }

    /**
     * Caches one row's four text views so that binding a recycled row skips findViewById.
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
