/*
 * Turns backup records into readable text, one string per record in most cases, and passes the
 * backup file step on to BackupHelper. describeRecords takes a record class and a list of
 * Restorable records. It picks a branch by comparing the class object by identity, casts each
 * record to that class, and joins chosen fields as "label = value" lines separated by newline
 * characters. A class with no branch gives an empty list, so each new record type needs its own
 * branch here. Output keeps the input order, and one branch writes two strings per record instead
 * of one.
 */
package jp.co.welrirel.android.emopar.backup;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Declared abstract and holding only static methods, so callers use it through the class name and
 * never need an instance.
 */
public abstract class BackupFormatter {

    /**
     * Passes the context, folder path, file name and data list unchanged to
     * BackupHelper.readBackupFile and returns that call's int result as is. The list is a raw
     * List, so nothing about its element type is checked at compile time.
     */
    public static int writeBackup(Context context, String folderpath, String filename, List dataList){
        return BackupHelper.readBackupFile(context, folderpath, filename, dataList);
    }

    /**
     * clazz chooses the text layout and must be the exact runtime class of every element. Matching
     * uses ==, so a subclass's Class object matches no branch. A null clazz or an unknown class
     * skips every branch and returns an empty list without touching records, so a null list throws
     * NullPointerException only when some branch matches. Object fields that are null are appended
     * as the text null.
     */
    public static List<String> describeRecords(Class<?> clazz, List<? extends Restorable> records){
        // A new list is built on each call; entries are appended in the same order the records are
        // iterated.
        List<String> descriptions = new ArrayList<String>();

        // HabitHistoryDBRecord is read through getters. Each entry has five lines (clockTypeId,
        // dayType, habitTypeId, point, timestamp) with no newline after the last value, the
        // pattern most branches below follow.
        if(clazz == HabitHistoryDBRecord.class){
            for(Restorable r : records){
                // The cast is checked at run time only: one element of another type throws
                // ClassCastException partway through, and the caller gets no partial list.
                HabitHistoryDBRecord rec = (HabitHistoryDBRecord)r;
                // StringBuffer here and StringBuilder in later branches give identical text. Both
                // append primitives as String.valueOf would, so a boolean becomes true or false
                // and a float such as 1.5f becomes 1.5.
                descriptions.add( new StringBuffer()
                        .append("clockTypeId")
                        .append(" = ")
                        .append(rec.getClockTypeId())
                        .append("\n")
                        .append("dayType")
                        .append(" = ")
                        .append(rec.getDayType())
                        .append("\n")
                        .append("habitTypeId")
                        .append(" = ")
                        .append(rec.getHabitTypeId())
                        .append("\n")
                        .append("point")
                        .append(" = ")
                        .append(rec.getPoint())
                        .append("\n")
                        .append("timestamp")
                        .append(" = ")
                        .append(rec.getTimestamp())
                        .toString() );
            }
        }else if(clazz == HabitSummaryDBRecord.class){
            // Shares the first three labels with the history branch, but the fourth line is
            // sumPoint from getSumPoint, so each summary entry has four lines and no timestamp.
            for(Restorable r : records){
                HabitSummaryDBRecord rec = (HabitSummaryDBRecord)r;
                descriptions.add( new StringBuffer()
                        .append("clockTypeId")
                        .append(" = ")
                        .append(rec.getClockTypeId())
                        .append("\n")
                        .append("dayType")
                        .append(" = ")
                        .append(rec.getDayType())
                        .append("\n")
                        .append("habitTypeId")
                        .append(" = ")
                        .append(rec.getHabitTypeId())
                        .append("\n")
                        .append("sumPoint")
                        .append(" = ")
                        .append(rec.getSumPoint())
                        .toString() );
            }
        }else if(clazz == LocationDBRecord.class){
            // Location records are read straight from their fields rather than through getters.
            // The provider value goes under the label plovider, followed by accuracy, latitude,
            // longitude and timestamp, five lines in all.
            for(Restorable r : records){
                LocationDBRecord rec = (LocationDBRecord)r;
                descriptions.add( new StringBuffer()
                        .append("plovider")
                        .append(" = ")
                        .append(rec.mProvider)
                        .append("\n")
                        .append("accuracy")
                        .append(" = ")
                        .append(rec.mAccuracy)
                        .append("\n")
                        .append("latitude")
                        .append(" = ")
                        .append(rec.mLatitude)
                        .append("\n")
                        .append("longitude")
                        .append(" = ")
                        .append(rec.mLongitude)
                        .append("\n")
                        .append("timestamp")
                        .append(" = ")
                        .append(rec.mTimestamp)
                        .toString() );
            }
        }else if(clazz == VehicleDBRecord.class){
            // Seven lines per vehicle record, in this order: id, landmarkId, accuracy, latitude,
            // longitude, timestamp and vehicleType.
            for(Restorable r : records){
                VehicleDBRecord rec = (VehicleDBRecord)r;
                descriptions.add( new StringBuffer()
                        .append("id")
                        .append(" = ")
                        .append(rec.mId)
                        .append("\n")
                        .append("landmarkId")
                        .append(" = ")
                        .append(rec.mLandmarkId)
                        .append("\n")
                        .append("accuracy")
                        .append(" = ")
                        .append(rec.mAccuracy)
                        .append("\n")
                        .append("latitude")
                        .append(" = ")
                        .append(rec.mLatitude)
                        .append("\n")
                        .append("longitude")
                        .append(" = ")
                        .append(rec.mLongitude)
                        .append("\n")
                        .append("timestamp")
                        .append(" = ")
                        .append(rec.mTimestamp)
                        .append("\n")
                        .append("vehicleType")
                        .append(" = ")
                        .append(rec.mVehicleType)
                        .toString() );
            }
        }else if(clazz == GetOnOffHistoryRecord.class){
            // Two lines per record, getOffId first and getOnId second, reversed from the
            // on-then-off order a reader might expect.
            for(Restorable r : records){
                GetOnOffHistoryRecord rec = (GetOnOffHistoryRecord)r;
                descriptions.add( new StringBuffer()
                        .append("getOffId")
                        .append(" = ")
                        .append(rec.mGetOffId)
                        .append("\n")
                        .append("getOnId")
                        .append(" = ")
                        .append(rec.mGetOnId)
                        .toString() );
            }
        }else if(clazz == PedometerHistoryDBRecord.class){
            // Four lines: step, stepDistance, stepTime and timestamp.
            for(Restorable r : records){
                PedometerHistoryDBRecord rec = (PedometerHistoryDBRecord)r;
                descriptions.add( new StringBuffer()
                        .append("step")
                        .append(" = ")
                        .append(rec.mStep)
                        .append("\n")
                        .append("stepDistance")
                        .append(" = ")
                        .append(rec.mStepDistance)
                        .append("\n")
                        .append("stepTime")
                        .append(" = ")
                        .append(rec.mStepTime)
                        .append("\n")
                        .append("timestamp")
                        .append(" = ")
                        .append(rec.mTimestamp)
                        .toString() );
            }
        }else if(clazz == LocationPointDBRecord.class){
            // LocationPointDBRecord holds a long timestamp, a String key and a float point. For
            // timestamp 1000, key k and point 1.5f the entry reads locationKey = k, newline, point
            // = 1.5, newline, timestamp = 1000; a null key prints as null.
            for(Restorable r : records){
                LocationPointDBRecord rec = (LocationPointDBRecord)r;
                descriptions.add( new StringBuffer()
                        .append("locationKey")
                        .append(" = ")
                        .append(rec.mLocationKey)
                        .append("\n")
                        .append("point")
                        .append(" = ")
                        .append(rec.mPoint)
                        .append("\n")
                        .append("timestamp")
                        .append(" = ")
                        .append(rec.mTimestamp)
                        .toString() );
            }
        }else if(clazz == PhotopaHistoryDBRecord.class){
            // Two lines, category then timestamp.
            for(Restorable r : records){
                PhotopaHistoryDBRecord rec = (PhotopaHistoryDBRecord)r;
                descriptions.add( new StringBuffer()
                        .append("category")
                        .append(" = ")
                        .append(rec.mCategory)
                        .append("\n")
                        .append("timestamp")
                        .append(" = ")
                        .append(rec.mTimestamp)
                        .toString() );
            }
        }else if(clazz == PhotopaMyTopicDBRecord.class){
            // Two lines, word then limit.
            for(Restorable r : records){
                PhotopaMyTopicDBRecord rec = (PhotopaMyTopicDBRecord)r;
                descriptions.add( new StringBuffer()
                        .append("word")
                        .append(" = ")
                        .append(rec.mWord)
                        .append("\n")
                        .append("limit")
                        .append(" = ")
                        .append(rec.mLimit)
                        .toString() );
            }
        }else if(clazz == HomeDBRecord.class){
            // Home records use getters; the five lines are confirmed, latitude, longitude,
            // timestamp and typeId, the last filled from getTypeid.
            for(Restorable r : records){
                HomeDBRecord rec = (HomeDBRecord)r;
                descriptions.add( new StringBuffer()
                        .append("confirmed")
                        .append(" = ")
                        .append(rec.getConfirmed())
                        .append("\n")
                        .append("latitude")
                        .append(" = ")
                        .append(rec.getLatitude())
                        .append("\n")
                        .append("longitude")
                        .append(" = ")
                        .append(rec.getLongitude())
                        .append("\n")
                        .append("timestamp")
                        .append(" = ")
                        .append(rec.getTimestamp())
                        .append("\n")
                        .append("typeId")
                        .append(" = ")
                        .append(rec.getTypeid())
                        .toString() );
            }
        }else if(clazz == OtherPreferenceVirtualDBRecord2.class){
            // Four lines read from fields: key, prefName, type and value.
            for(Restorable r : records){
                OtherPreferenceVirtualDBRecord2 rec = (OtherPreferenceVirtualDBRecord2)r;
                descriptions.add( new StringBuffer()
                        .append("key")
                        .append(" = ")
                        .append(rec.mKey)
                        .append("\n")
                        .append("prefName")
                        .append(" = ")
                        .append(rec.mPrefName)
                        .append("\n")
                        .append("type")
                        .append(" = ")
                        .append(rec.mType)
                        .append("\n")
                        .append("value")
                        .append(" = ")
                        .append(rec.mValue)
                        .toString() );
            }
        }else if(clazz == CurrentCharacterDBRecord.class){
            // With a single field the entry is one line and contains no newline at all; a record
            // whose charId is 5 gives charId = 5.
            for(Restorable r : records){
                CurrentCharacterDBRecord rec = (CurrentCharacterDBRecord)r;
                descriptions.add( new StringBuffer()
                        .append("charId")
                        .append(" = ")
                        .append(rec.mCharId)
                        .toString() );
            }
        }else if(clazz == InterestsDBRecord.class){
            // The longest getter-based layout, nine lines: base, parent, speak, word, lastUpdate,
            // layer, type, weight and wordType.
            for(Restorable r : records){
                InterestsDBRecord rec = (InterestsDBRecord)r;
                descriptions.add( new StringBuffer()
                        .append("base")
                        .append(" = ")
                        .append(rec.getBase())
                        .append("\n")
                        .append("parent")
                        .append(" = ")
                        .append(rec.getParent())
                        .append("\n")
                        .append("speak")
                        .append(" = ")
                        .append(rec.getSpeak())
                        .append("\n")
                        .append("word")
                        .append(" = ")
                        .append(rec.getWord())
                        .append("\n")
                        .append("lastUpdate")
                        .append(" = ")
                        .append(rec.getLastUpdate())
                        .append("\n")
                        .append("layer")
                        .append(" = ")
                        .append(rec.getLayer())
                        .append("\n")
                        .append("type")
                        .append(" = ")
                        .append(rec.getType())
                        .append("\n")
                        .append("weight")
                        .append(" = ")
                        .append(rec.getWeight())
                        .append("\n")
                        .append("wordType")
                        .append(" = ")
                        .append(rec.getWordType())
                        .toString() );
            }
        }else if(clazz == SpeakCountHistoryDBRecord.class){
            // One line per record, labelled timeStamp and filled from mTimestamp.
            for(Restorable r : records){
                SpeakCountHistoryDBRecord rec = (SpeakCountHistoryDBRecord)r;
                descriptions.add( new StringBuffer()
                        .append("timeStamp")
                        .append(" = ")
                        .append(rec.mTimestamp)
                        .toString() );
            }
        }else if(clazz == ViewNewsKeywordBackupRecord.class){
            // Three lines: word, count and timestamp.
            for(Restorable r : records){
            	ViewNewsKeywordBackupRecord rec = (ViewNewsKeywordBackupRecord)r;
                descriptions.add( new StringBuffer()
                        .append("word")
                        .append(" = ")
                        .append(rec.mWord)
                        .append("\n")
                        .append("count")
                        .append(" = ")
                        .append(rec.mCount)
                        .append("\n")
                        .append("timestamp")
                        .append(" = ")
                        .append(rec.mTimestamp)
                        .toString() );
            }
        }else if(clazz == RailLineSectionDBRecord.class){
            // Ten lines, from getOffStationCode to id. Unlike the other branches, a newline is
            // also appended after the last value, so each entry here ends with a line break.
            for(Restorable r : records){
            	RailLineSectionDBRecord rec = (RailLineSectionDBRecord)r;
                descriptions.add( new StringBuilder()
                        .append("getOffStationCode")
                        .append(" = ")
                        .append(rec.mGetOffStationCode)
                        .append("\n")
                        .append("getOffStationId")
                        .append(" = ")
                        .append(rec.mGetOffStationId)
                        .append("\n")
                        .append("lineColor")
                        .append(" = ")
                        .append(rec.mLineColor)
                        .append("\n")
                        .append("lineName")
                        .append(" = ")
                        .append(rec.mLineName)
                        .append("\n")
                        .append("readName")
                        .append(" = ")
                        .append(rec.mReadName)
                        .append("\n")
                        .append("rescueCode")
                        .append(" = ")
                        .append(rec.mRescueCode)
                        .append("\n")
                        .append("rescueName")
                        .append(" = ")
                        .append(rec.mRescueName)
                        .append("\n")
                        .append("rideStationCode")
                        .append(" = ")
                        .append(rec.mRideStationCode)
                        .append("\n")
                        .append("rideStationId")
                        .append(" = ")
                        .append(rec.mRideStationId)
                        .append("\n")
                        .append("id")
                        .append(" = ")
                        .append(rec.mId)
                        .append("\n")
                        .toString() );
            }
            
        }else if(clazz == RailRouteDBRecord.class){
            // Three lines: lineIds, status and timestamp, each appended in its string form.
            for(Restorable r : records){
            	RailRouteDBRecord rec = (RailRouteDBRecord)r;
                descriptions.add( new StringBuilder()
                        .append("lineIds")
                        .append(" = ")
                        .append(rec.mLineIds)
                        .append("\n")
                        .append("status")
                        .append(" = ")
                        .append(rec.mStatus)
                        .append("\n")
                        .append("timestamp")
                        .append(" = ")
                        .append(rec.mTimestamp)
                        .toString() );
            }
        }else if(clazz == VisitCacheDBRecord.class){
        	// Ten lines per visit: landmarkId, landmarkName, enterTime, exitTime, genreCode,
        	// insertTime, latitude, longitude, prevExitTime and times.
        	for(Restorable r : records){
        		VisitCacheDBRecord rec = (VisitCacheDBRecord)r;
        		descriptions.add(new StringBuilder()
        				.append("landmarkId")
        				.append(" = ")
        				.append(rec.mLandmarkId)
        				.append("\n")
        				.append("landmarkName")
        				.append(" = ")
        				.append(rec.mLandmarkName)
        				.append("\n")
        				.append("enterTime")
        				.append(" = ")
        				.append(rec.mEnterTime)
        				.append("\n")
        				.append("exitTime")
        				.append(" = ")
        				.append(rec.mExitTime)
        				.append("\n")
        				.append("genreCode")
        				.append(" = ")
        				.append(rec.mGenreCode)
        				.append("\n")
        				.append("insertTime")
        				.append(" = ")
        				.append(rec.mInsertTime)
        				.append("\n")
        				.append("latitude")
        				.append(" = ")
        				.append(rec.mLatitude)
        				.append("\n")
        				.append("longitude")
        				.append(" = ")
        				.append(rec.mLongitude)
        				.append("\n")
        				.append("prevExitTime")
        				.append(" = ")
        				.append(rec.mPrevExitTime)
        				.append("\n")
        				.append("times")
        				.append(" = ")
        				.append(rec.mTimes)
        				.toString());
        	}
        }else if(clazz == OperationHistoryDBRecord.class){
            // One line per record, holding startTime only.
            for(Restorable r : records){
            	OperationHistoryDBRecord rec = (OperationHistoryDBRecord)r;
                descriptions.add( new StringBuilder()
                        .append("startTime")
                        .append(" = ")
                        .append(rec.mStartTime)
                        .toString() );
            }
        }else if(clazz == CharacterUseDBRecord.class){
            // Each CharacterUseDBRecord adds two separate entries, beginnerChara then normalChara.
            // Three records therefore yield six strings, and entry positions no longer match
            // record positions one to one.
            for(Restorable r : records){
            	CharacterUseDBRecord rec = (CharacterUseDBRecord)r;
                descriptions.add( new StringBuilder()
                        .append("beginnerChara")
                        .append(" = ")
                        .append(rec.mBeginnerCharaTotalDay)
                        .toString() );
                
                // Second entry for the same record, holding mNormalCharaTotalDay under the label
                // normalChara.
                descriptions.add( new StringBuilder()
                .append("normalChara")
                .append(" = ")
                .append(rec.mNormalCharaTotalDay)
                .toString() );
            }
        }else if(clazz == MostFarVisitDailyDBRecord.class){
        	// Values come from the nested mData object, which must be non-null or the first getter
        	// call throws NullPointerException. Seven lines: type, timestamp, latitude, longitude,
        	// timestampDiff, value and valueDiff.
        	for(Restorable r : records){
        		MostFarVisitDailyDBRecord rec = (MostFarVisitDailyDBRecord)r;
        		descriptions.add( new StringBuilder()
        		.append("type")
        		.append(" = ")
        		.append(rec.mData.getType())
        		.append("\n")
        		.append("timestamp")
        		.append(" = ")
        		.append(rec.mData.getTimestamp())
        		.append("\n")
        		.append("latitude")
        		.append(" = ")
        		.append(rec.mData.getLatitude())
        		.append("\n")
        		.append("longitude")
        		.append(" = ")
        		.append(rec.mData.getLongitude())
        		.append("\n")
        		.append("timestampDiff")
        		.append(" = ")
        		.append(rec.mData.getTimestampDiff())
        		.append("\n")
        		.append("value")
        		.append(" = ")
        		.append(rec.mData.getValue())
        		.append("\n")
        		.append("valueDiff")
        		.append(" = ")
        		.append(rec.mData.getValueDiff())
        		.toString());
        	}
        }else if(clazz == MostFarVisitTotalDBRecord.class){
        	// Same seven-line layout as the daily branch, read from the total record's mData, so
        	// daily and total entries look alike once separated from their class.
        	for(Restorable r : records){
        		MostFarVisitTotalDBRecord rec = (MostFarVisitTotalDBRecord)r;
        		descriptions.add( new StringBuilder()
        		.append("type")
        		.append(" = ")
        		.append(rec.mData.getType())
        		.append("\n")
        		.append("timestamp")
        		.append(" = ")
        		.append(rec.mData.getTimestamp())
        		.append("\n")
        		.append("latitude")
        		.append(" = ")
        		.append(rec.mData.getLatitude())
        		.append("\n")
        		.append("longitude")
        		.append(" = ")
        		.append(rec.mData.getLongitude())
        		.append("\n")
        		.append("timestampDiff")
        		.append(" = ")
        		.append(rec.mData.getTimestampDiff())
        		.append("\n")
        		.append("value")
        		.append(" = ")
        		.append(rec.mData.getValue())
        		.append("\n")
        		.append("valueDiff")
        		.append(" = ")
        		.append(rec.mData.getValueDiff())
        		.toString());
        	}
        }else if(clazz == ScenarioHistoryDBRecord.class){
            // Three lines: lastUpdateTime (from mLastUpdateDime), scenarioNo and viewCount.
            for(Restorable r : records){
            	ScenarioHistoryDBRecord rec = (ScenarioHistoryDBRecord)r;
                descriptions.add( new StringBuilder()
                        .append("lastUpdateTime")
                        .append(" = ")
                        .append(rec.mLastUpdateDime)
                        .append("\n")
                        .append("scenarioNo")
                        .append("= ")
                        .append(rec.mScenarioNo)
                        .append("\n")
                        .append("viewCount")
                        .append(" = ")
                        .append(rec.mViewCount)
                        .toString() );
            }
        }else if(clazz == PrefVisitDBRecord.class){
            // Four lines: visitTime, prefId, lastVisitTime and stayTime.
            for(Restorable r : records){
            	PrefVisitDBRecord rec = (PrefVisitDBRecord)r;
                descriptions.add( new StringBuilder()
                        .append("visitTime")
                        .append(" = ")
                        .append(rec.mVisitTime)
                        .append("\n")
                        .append("prefId")
                        .append("= ")
                        .append(rec.mPrefId)
                        .append("\n")
                        .append("lastVisitTime")
                        .append(" = ")
                        .append(rec.mLastVisitTime)
                        .append("\n")
                        .append("stayTime")
                        .append(" = ")
                        .append(rec.mStayTime)
                        .toString() );
            }
        }else if(clazz == ChargeLessTimeHistoryDBRecord.class){
        	// Five lines from mData, which must be non-null: timestamp, lastUnplugTimestamp,
        	// timestampDiff, value and valueDiff.
        	for(Restorable r : records){
        		ChargeLessTimeHistoryDBRecord rec = (ChargeLessTimeHistoryDBRecord)r;
        		descriptions.add( new StringBuilder()
        		.append("timestamp")
        		.append(" = ")
        		.append(rec.mData.getTimestamp())
        		.append("\n")
        		.append("lastUnplugTimestamp")
        		.append(" = ")
        		.append(rec.mData.getLastUnplugTimestamp())
        		.append("\n")
        		.append("timestampDiff")
        		.append(" = ")
        		.append(rec.mData.getTimestampDiff())
        		.append("\n")
        		.append("value")
        		.append(" = ")
        		.append(rec.mData.getValue())
        		.append("\n")
        		.append("valueDiff")
        		.append(" = ")
        		.append(rec.mData.getValueDiff())
        		.toString());
        	}
        	
        }
        else if(clazz == CareListTodoDBRecord.class){
        	// Six lines: addedTimestamp, title, type, finishTimeStamp, limitTimeStamp and status,
        	// the two time labels filled from mFinishTimestamp and mLimitTimestamp.
        	for(Restorable r : records){
        		CareListTodoDBRecord rec = (CareListTodoDBRecord)r;
        		descriptions.add( new StringBuilder()
        		.append("addedTimestamp")
        		.append(" = ")
        		.append(rec.mAddedTimestamp)
        		.append("\n")
        		.append("title")
        		.append(" = ")
        		.append(rec.mTitle)
        		.append("\n")
        		.append("type")
        		.append(" = ")
        		.append(rec.mType)
        		.append("\n")
        		.append("finishTimeStamp")
        		.append(" = ")
        		.append(rec.mFinishTimestamp)
        		.append("\n")
        		.append("limitTimeStamp")
        		.append(" = ")
        		.append(rec.mLimitTimestamp)
        		.append("\n")
        		.append("status")
        		.append(" = ")
        		.append(rec.mStatus)
        		.toString());
        	}
        	
        }else if(clazz == MostFarVisitDBRecord.class){
        	// Nine lines: the record's own periodStr and isSpeakData, printed as true or false,
        	// then the same seven mData values as the daily and total branches. A record built
        	// from a speak table by MostFarVisitDBRecord.getRecords shows isSpeakData = true on
        	// its second line.
        	for(Restorable r : records){
        		MostFarVisitDBRecord rec = (MostFarVisitDBRecord)r;
        		descriptions.add( new StringBuilder()
        		.append("periodStr")
        		.append(" = ")
        		.append(rec.mPeriodStr)
        		.append("\n")
        		.append("isSpeakData")
        		.append(" = ")
        		.append(rec.mIsSpeakData)
        		.append("\n")
        		.append("type")
        		.append(" = ")
        		.append(rec.mData.getType())
        		.append("\n")
        		.append("timestamp")
        		.append(" = ")
        		.append(rec.mData.getTimestamp())
        		.append("\n")
        		.append("latitude")
        		.append(" = ")
        		.append(rec.mData.getLatitude())
        		.append("\n")
        		.append("longitude")
        		.append(" = ")
        		.append(rec.mData.getLongitude())
        		.append("\n")
        		.append("timestampDiff")
        		.append(" = ")
        		.append(rec.mData.getTimestampDiff())
        		.append("\n")
        		.append("value")
        		.append(" = ")
        		.append(rec.mData.getValue())
        		.append("\n")
        		.append("valueDiff")
        		.append(" = ")
        		.append(rec.mData.getValueDiff())
        		.toString());
        	}
        	
        }else if(clazz == ChargeLessTimeDBRecord.class){
        	// Seven lines: periodStr and isSpeakData from the record, then the five mData values
        	// of the charge-less history layout.
        	for(Restorable r : records){
        		ChargeLessTimeDBRecord rec = (ChargeLessTimeDBRecord)r;
        		descriptions.add(new StringBuilder()
        		.append("periodStr")
        		.append(" = ")
        		.append(rec.mPeriodStr)
        		.append("\n")
        		.append("isSpeakData")
        		.append(" = ")
        		.append(rec.mIsSpeakData)
        		.append("\n")
        		.append("timestamp")
        		.append(" = ")
        		.append(rec.mData.getTimestamp())
        		.append("\n")
        		.append("lastUnplugTimestamp")
        		.append(" = ")
        		.append(rec.mData.getLastUnplugTimestamp())
        		.append("\n")
        		.append("timestampDiff")
        		.append(" = ")
        		.append(rec.mData.getTimestampDiff())
        		.append("\n")
        		.append("value")
        		.append(" = ")
        		.append(rec.mData.getValue())
        		.append("\n")
        		.append("valueDiff")
        		.append(" = ")
        		.append(rec.mData.getValueDiff())
        		.toString());
        	}
        }else if(clazz == CharacterExpressionDBRecord.class){
            // Fifteen lines, from nameEng to version. Several labels differ from their field
            // names, such as prefSE for mPreSE and targetVer. for mTargetVersion, so match output
            // to fields by label.
            for(Restorable r : records){
            	CharacterExpressionDBRecord rec = (CharacterExpressionDBRecord)r;
                descriptions.add( new StringBuilder()
                        .append("nameEng")
                        .append(" = ")
                        .append(rec.mNameEng)
                        .append("\n")
                        .append("nameJa")
                        .append(" = ")
                        .append(rec.mNameJa)
                        .append("\n")
                        .append("active")
                        .append(" = ")
                        .append(rec.mActive)
                        .append("\n")
                        .append("detail")
                        .append(" = ")
                        .append(rec.mDetail)
                        .append("\n")
                        .append("dispEffect")
                        .append(" = ")
                        .append(rec.mDispEffect)
                        .append("\n")
                        .append("feature")
                        .append(" = ")
                        .append(rec.mFeature)
                        .append("\n")
                        .append("image")
                        .append(" = ")
                        .append(rec.mImage)
                        .append("\n")
                        .append("package")
                        .append(" = ")
                        .append(rec.mPackage)
                        .append("\n")
                        .append("prefSE")
                        .append(" = ")
                        .append(rec.mPreSE)
                        .append("\n")
                        .append("ttsPackage")
                        .append(" = ")
                        .append(rec.mTtsPackage)
                        .append("\n")
                        .append("preset")
                        .append(" = ")
                        .append(rec.mPreset)
                        .append("\n")
                        .append("targetVer.")
                        .append(" = ")
                        .append(rec.mTargetVersion)
                        .append("\n")
                        .append("ttsPitch")
                        .append(" = ")
                        .append(rec.mTtsPitch)
                        .append("\n")
                        .append("ttsSpeed")
                        .append(" = ")
                        .append(rec.mTtsSpeed)
                        .append("\n")
                        .append("version")
                        .append(" = ")
                        .append(rec.mVersion)
                        .toString() );
            }
            
        }else if(clazz == SharedDataDBRecord.class){
            // Four lines: key, valueTxt, valueInt and valueReal, from mKey, mValueText,
            // mValueInteger and mValueReal.
            for(Restorable r : records){
            	SharedDataDBRecord rec = (SharedDataDBRecord)r;
                descriptions.add( new StringBuilder()
                        .append("key")
                        .append(" = ")
                        .append(rec.mKey)
                        .append("\n")
                        .append("valueTxt")
                        .append(" = ")
                        .append(rec.mValueText)
                        .append("\n")
                        .append("valueInt")
                        .append(" = ")
                        .append(rec.mValueInteger)
                        .append("\n")
                        .append("valueReal")
                        .append(" = ")
                        .append(rec.mValueReal)
                        .toString() );
            }
            
        }
        else if(clazz == EventVisitDBRecord.class){
            // Six lines: index, name, sTime from mStartTime, eTime from mEndTime, insertTime and
            // embed from mEmbedding.
            for(Restorable r : records){
            	EventVisitDBRecord rec = (EventVisitDBRecord)r;
            	descriptions.add( new StringBuilder()
                .append("index")
                .append(" = ")
                .append(rec.mIndex)
                .append("\n")
                .append("name")
                .append(" = ")
                .append(rec.mName)
                .append("\n")
                .append("sTime")
                .append(" = ")
                .append(rec.mStartTime)
                .append("\n")
                .append("eTime")
                .append(" = ")
                .append(rec.mEndTime)
                .append("\n")
                .append("insertTime")
                .append(" = ")
                .append(rec.mInsertTime)
                .append("\n")
                .append("embed")
                .append(" = ")
                .append(rec.mEmbedding)
                
                .toString() );
            }
            
        }else if(clazz == SpotVisitDBRecord.class){
            // Uses the same six labels as the EventVisitDBRecord branch, so entries of the two
            // kinds cannot be told apart from the text alone.
            for(Restorable r : records){
            	SpotVisitDBRecord rec = (SpotVisitDBRecord)r;
            	descriptions.add( new StringBuilder()
                .append("index")
                .append(" = ")
                .append(rec.mIndex)
                .append("\n")
                .append("name")
                .append(" = ")
                .append(rec.mName)
                .append("\n")
                .append("sTime")
                .append(" = ")
                .append(rec.mStartTime)
                .append("\n")
                .append("eTime")
                .append(" = ")
                .append(rec.mEndTime)
                .append("\n")
                .append("insertTime")
                .append(" = ")
                .append(rec.mInsertTime)
                .append("\n")
                .append("embed")
                .append(" = ")
                .append(rec.mEmbedding)
                
                .toString() );
            }
            
        }
        // The size equals records.size() for every handled class except CharacterUseDBRecord,
        // which doubles it. It is zero when no branch matched or the list was empty.
        return descriptions;
    }
}
