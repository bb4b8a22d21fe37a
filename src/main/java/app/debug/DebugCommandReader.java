/*
 * Replays a text script of debug commands, one per line. In command mode each comma-separated line
 * can set or shift the system clock, inject a location event into debugSink, or match a broadcast
 * name, and each outcome is reported as a text Message to the caller's Handler. processFile drives
 * the loop and can run off the UI thread, because results leave only through the Handler; stop()
 * from another thread ends the run between lines. lastSetTime carries the latest clock setting
 * into later replies. In echo mode lines are only forwarded.
 */
package app.debug;

import app.device2.LorroDorManager;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import jp.co.welrirel.android.environment.db.contact.LocationPoints;
import jp.co.welrirel.android.environment.db.contact.Locations;

public class DebugCommandReader {



    /**
     * Volatile so that a stop() made on another thread is seen by the read loop. It is checked
     * only between lines, so the current command and its sleeps finish first.
     */
    private volatile boolean stopped;
    private Context context;
    private Map intentActions = new HashMap() {{
        put("CHG_START", Intent.ACTION_POWER_CONNECTED);
        put("CHG_END", Intent.ACTION_POWER_DISCONNECTED);
        put("SCREEN_ON", Intent.ACTION_SCREEN_ON);
        put("SCREEN_OFF", Intent.ACTION_SCREEN_OFF);
        put("WIFI_CHANGE", WifiManager.NETWORK_STATE_CHANGED_ACTION);
    }};

    private final LorroDorManager debugSink;
    private Handler handler;

    /**
     * Holds the "date time" text of the last successful CLOCK_SET and prefixes the replies for
     * LOCATION_SET and intent commands. String concatenation prints it as "null" until a CLOCK_SET
     * succeeds.
     */
    private String	lastSetTime;


    /**
     * Deletes every row (null selection) from both location tables, so that a command run starts
     * with no stored location history.
     */
    private void clearLocationData() {
        ContentResolver cr = context.getContentResolver();

        // 位置情報データ削除
        cr.delete(Locations.CONTENT_URI, null, null);

        // 行動記録データ削除
        cr.delete(LocationPoints.URI, null, null);
    }

    /**
     * Dispatches on the first comma-separated field. Clock commands, failed ones included, are
     * followed by a 50 ms pause and LOCATION_SET by 250 ms in total, while intent names return
     * with no pause. An InterruptedException from a sleep propagates to processFile.
     */
    private	void	handleCommand(int	lineNo,	String	line)	throws InterruptedException	{
        String[]	parts = line.split( "," );
        if( parts.length < 1 )	return;

        if( "CLOCK_SET".equals(parts[0]) ) {
            try {
                String  ymd[] = parts[1].split( "/" );
                String  hms[] = parts[2].split( ":" );
                Calendar calendar = Calendar.getInstance();
                // Calendar months are zero-based, so a script month of "3" is stored as 2. Seconds
                // default to 0 when the time has only hours and minutes, and milliseconds keep the
                // value from getInstance.
                calendar.set( Integer.parseInt(ymd[0]),
                              Integer.parseInt(ymd[1]) - 1,
                              Integer.parseInt(ymd[2]),
                              Integer.parseInt(hms[0]),
                              Integer.parseInt(hms[1]),
                              hms.length >= 3 ? Integer.parseInt(hms[2]) : 0 );
                SystemClock.setCurrentTimeMillis( calendar.getTimeInMillis() );
                lastSetTime = parts[1] + " " + parts[2];
            } catch( Exception e ) {
                // Reports any failure, such as a missing field, a non-numeric part or a refused
                // clock change, with the first three fields, or with the raw line when there are
                // fewer than three.
                sendReply( lineNo, "Fail " + (parts.length >= 3 ? parts[0] + " " + parts[1] + " " + parts[2] : line) );
            }
        } else if( "CLOCK_ADD".equals(parts[0]) ) {
            try {
                String  hms[] = parts[1].split( ":" );
                Calendar    calendar = Calendar.getInstance();
                // Offsets are added to the current time and may be negative. For example
                // "CLOCK_ADD,1:30" moves the clock 90 minutes ahead and "CLOCK_ADD,-1:0" one hour
                // back.
                calendar.add( Calendar.HOUR,    Integer.parseInt(hms[0]) );
                calendar.add( Calendar.MINUTE,  Integer.parseInt(hms[1]) );
                if( hms.length >= 3 ) {
                    calendar.add( Calendar.SECOND,  Integer.parseInt(hms[2]) );
                }
                SystemClock.setCurrentTimeMillis( calendar.getTimeInMillis() );
                sendReply(lineNo,
                        new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault()).format(calendar.getTime()));
            } catch( Exception e ) {
                sendReply( lineNo, "Fail " + (parts.length >= 2 ? parts[0] + " " + parts[1] : line) );
            }
        } else if( "LOCATION_SET".equals(parts[0]) ) {
            // The reply goes out before parsing, so it still appears when the coordinates are
            // present but not numeric.
            sendReply( lineNo, lastSetTime + "\n\t" + parts[0] + " " + parts[1] + " " + parts[2] );
            Location  location = new Location( "dummy" );
            location.setLatitude(  Double.parseDouble(parts[1]) );
            location.setLongitude( Double.parseDouble(parts[2]) );
            Bundle data = new Bundle();
            data.putParcelable( "ParamDebugNotifyLocation", location );
            data.putLong( "ParamDebugNotifyLocationTimestamp", System.currentTimeMillis() );
            debugSink.sendEvent( "Location", "LifePatternDriver", data );
            Thread.sleep( 200 );
        } else {
            // Only one key can equal parts[0], so the iteration order of the map does not matter.
            // A line that matches no key is skipped without a reply.
            for( Object itemObject : intentActions.keySet() ) {
                String  key = (String) itemObject;
                if( !key.equals(parts[0]) )     continue;
                if( !key.startsWith("SCREEN") ) {
                    sendReply( lineNo, lastSetTime + "\n\t" + key );
                }
                break;
            }
            return;
        }
        Thread.sleep( 50 );
    }

    private	void	sendReply( int lineNo, String line ) {
        Message msg = new Message();
        msg.what = 1;
        // A non-negative lineNo gets the prefix "n : ", and -1 marks summary and error lines. what
        // 1 carries text, while what 2, sent by processFile, marks the end of a command run.
        msg.obj = (lineNo >= 0 ? lineNo + " : " : "") + line;
        handler.sendMessage( msg );
    }

    /**
     * デバッグファイル読み込み
     * @param fileName  ファイル名
     * @param clockSet  true ならコマンドを実行し、false なら各行を表示するのみ
     */
    public void processFile(String fileName, boolean clockSet) {
        stopped = false;
        FileInputStream in = null;
        BufferedReader r = null;
        try	{
            int lineNo = 0;
            long start = System.nanoTime();
            in = new FileInputStream( new File(fileName) );
            r = new BufferedReader( new InputStreamReader(in, "UTF-8") );
            // Runs only after the file has opened, so a missing file leaves the stored location
            // data untouched.
            if( clockSet ) {
                clearLocationData();
            }
            for( String	line; (line = r.readLine()) != null && !stopped; ) {
                if( clockSet ) {
                    handleCommand(lineNo, line);
                } else {
                    sendReply(lineNo, line);
                }
                lineNo++;
            }

            if( clockSet )  {
                sendReply( -1, String.format( "total line %d , proc time %.3f [sec]", lineNo, (System.nanoTime() - start) / 1000000000.0 ) );
                handler.sendEmptyMessage( 2 );
            }

        }catch(InterruptedException e)  {
            sendReply( -1, "internal error" );
            e.printStackTrace();
        }catch(FileNotFoundException e)	{
            sendReply( -1, fileName + "\u304c\u958b\u3051\u307e\u305b\u3093" );
            e.printStackTrace();
        }catch(IOException e)	{
            sendReply( -1, fileName + "\u306e\u8aad\u307f\u8fbc\u307f\u306b\u5931\u6557" );
            e.printStackTrace();
        }finally {
            if( r != null ) {
                try {
                    r.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if(	in != null )	try {
                in.close();
            }catch(IOException e)	{
                e.printStackTrace();
            }
        }
    }

    /**
     * デバッグファイル読み込み中断
     */
    public void stop() {
        stopped = true;
    }

    public DebugCommandReader(Context c, LorroDorManager s, Handler h) {
        context  = c;
        handler  = h;
        debugSink = s;
    }
}
