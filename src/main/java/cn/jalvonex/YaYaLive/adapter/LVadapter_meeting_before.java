/*
 * Fills list rows with meeting records and sends a tap to MeetingbeforeDetailActivity. Recycled
 * rows keep a ViewHolder in their tag. On each bind, getView sets the name, parses the start and
 * end strings, and shows the start date, the start time and the length in hours. The list
 * reference passed in is kept and shared with the caller. Apart from the screen it opens, the code
 * matches the other two meeting adapters.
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

import cn.jalvonex.YaYaLive.MeetingbeforeDetailActivity;
import cn.jalvonex.YaYaLive.R;
import cn.jalvonex.YaYaLive.bean.Meetinglv;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class LVadapter_meeting_before extends BaseAdapter {

    private ArrayList<Meetinglv.ContentBean> list;
    private Context context;
    ViewHolder holder = null;
    private Activity activity;

    private static final String TAG = "meeting_bf_ad";



    /**
     * Casting here throws ClassCastException if the context is not an Activity; the activity is
     * used to launch the detail screen.
     */
    public LVadapter_meeting_before(Context context, ArrayList<Meetinglv.ContentBean> list) {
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
        // The id is just the position, so it follows the row index rather than the meeting.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Inflation and view lookups happen only when no recycled row is given; otherwise the
        // holder stored in the tag is reused.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.meeting_listview_item, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.meeting_name.setText(list.get(position).getMeetingname());
        // A ParseException on either time empties the date, time and duration fields, so they
        // never hold text from a previously bound row.
        try {
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String startdata = list.get(position).getLivestarttime();
            String enddata = list.get(position).getLiveendtime();
            long start_mills = df.parse(startdata).getTime(); //获取开始时间毫秒数
            long end_mills = df.parse(enddata).getTime(); //获取结束时间毫秒数
            // The start time is parsed and then reformatted in the same default time zone, so the
            // shown date and time match the start string.
            Date l_date=new Date(start_mills);
            SimpleDateFormat simpleDateFormat=new SimpleDateFormat("yyyy-MM-dd");//会议日期
            SimpleDateFormat simpleDateFormatHM = new SimpleDateFormat("HH:mm");//会议时间段
            String datee=simpleDateFormat.format(l_date);
            String hmtime =simpleDateFormatHM.format(l_date);
            holder.meeting_date.setText(datee);
            holder.meeting_time.setText(hmtime);
            // Whole seconds between end and start; for example, 08:00:00 to 10:15:00 is 8100
            // seconds, or 2.25 hours.
            long minus  = (end_mills-start_mills)/1000;//相减得到秒
            double hour= minus/3600.0;
            // With "#.#", the 2.25 from that example rounds to one decimal and a whole hour shows
            // with no decimal point.
            DecimalFormat decimalFormat = new DecimalFormat("#.#");
            String hours = decimalFormat.format(hour);
            holder.meeting_des.setText("时长"+hours+"小时");
        } catch (ParseException e) {
            e.printStackTrace();
            holder.meeting_date.setText("");
            holder.meeting_time.setText("");
            holder.meeting_des.setText("");
        }
        // The listener is replaced on each bind and captures this call's position, so reused rows
        // never keep an older target.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, MeetingbeforeDetailActivity.class);
                intent.putExtra("meetingname",list.get(position).getMeetingname());
                intent.putExtra("meetingid",list.get(position).getMeetingid());
                activity.startActivity(intent);

            }
        });


        return convertView;
    }

    /**
     * Holds the name, date, time and description views found once when the row was inflated.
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
