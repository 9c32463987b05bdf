/*
 * Reads and writes plan achievement rows in the local SQLite database. Rows are soft-deleted by
 * setting isDel to 1 and giving them a new random versionNum. The list query skips isDel=1 rows
 * and keeps only the inherited uid. addAchievementToDb uses the inherited helper and database
 * fields directly. The other methods build a fresh DbService on each call from the context passed
 * to the constructor.
 */
package com.torvarel.zalmeto.control;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;

import com.torvarel.zalmeto.bean.Achievement;
import com.torvarel.zalmeto.db.DbService;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * 记录成绩
 *
 */

public class AchievementControl extends BaseControl {
	
	public Boolean addAchievementToDb(Achievement achievement){
		// Becomes true only if execSQL finishes without an exception. Any error prints its stack
		// trace and the method returns false.
		Boolean reb=false;
		try {
			database=helper.getWritableDatabase();	
			database.execSQL("INSERT INTO `achievement` (`plan_id`, `plan_title`, `plan_level`, `takeTime`,`versionNum`,`preVersionNum`,`serverId`,`uid`,`isDel`) VALUES (?, ?, ?, ?,?, ?, ?, ?, ?)",
					new Object[]{achievement.getPlan_id(),achievement.getPlan_title(),achievement.getPlan_level(),achievement.getTakeTime(),achievement.getVersionNum(),achievement.getPreVersionNum(),achievement.getServerId(),achievement.getUid(),achievement.getIsDel()});
			reb=true;
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			// The handle is closed after each insert, so every call opens a new writable database.
			database.close();   //关闭
		}
		return reb;
	}
	
	/////////////////修改成绩
	public void updateAchievementToDb(Achievement achievement){
		DbService service=new DbService(activity);
		ContentValues cv = new ContentValues();
		cv.put("plan_id", achievement.getPlan_id());
		cv.put("plan_title", achievement.getPlan_title());
		cv.put("plan_level", achievement.getPlan_level());
		cv.put("takeTime", achievement.getTakeTime());
		cv.put("preVersionNum", achievement.getPreVersionNum());   //修改前的版本号
		cv.put("versionNum",achievement.getVersionNum());   //当前版本号
		cv.put("uid", achievement.getUid());
		cv.put("serverId", achievement.getServerId());
		cv.put("isDel", achievement.getIsDel());
		 // Rows are matched by local id, so achievement.getId() must be that row's id; every other
		 // listed column is overwritten.
		 String whereClause = "id=?";
		 String[] whereArgs={String.valueOf(achievement.getId())};
		service.update("achievement", cv, whereClause, whereArgs);
	}
	
	
	public List<Map<String,String>> getAchievementListToDb(){
		DbService service=new DbService(activity);
		// Returns all columns of this uid's rows that are not soft-deleted. Rows whose isDel is
		// NULL are left out too, because NULL != 1 is not true in SQL.
		List<Map<String,String>> list =service.listInfo(false,"achievement", null, "isDel!=1 and uid="+uid, null,null,null, null,null);
		
    	return  list;
	}
	
	
	/**
	 * 判断某一项计划是否今天完成  
	 * @param pid
	 * @return 今天成绩记录的id   0表示今天还没有完成
	 */
	public int ifHaveTodayData(String pid){
		DbService service=new DbService(activity);
		// Today is formatted in the default time zone as a four-digit year, month and day joined
		// by hyphens. takeTime must be stored in the same pattern to match.
		SimpleDateFormat simpleDateFormat =new SimpleDateFormat("yyyy-MM-dd");
		Date date=new Date();
		String stringDate=simpleDateFormat.format(date);
		// Both values are quoted with sqlEscapeString. There is no uid or isDel filter, so a
		// soft-deleted row for today also counts as done.
		Map<String,String> rMap=service.viewInfo(false, "achievement", "plan_id="+DatabaseUtils.sqlEscapeString(String.valueOf(pid))+" and takeTime="+DatabaseUtils.sqlEscapeString(stringDate),null,null,null, null,null);
		if(rMap.size()>0){   //大于0表示已经添加，那么需要修改信息
			return Integer.parseInt(rMap.get("id"));
		}else{
			return 0;
		}
	}
	
	public AchievementControl(Context activity) {
		super(activity);
		// Also kept in this class's own field, because the DbService-based methods build their
		// service from it.
		this.activity=activity;
	}
    private Context activity;
    
    public boolean delAchievementByPlanId(int planId,String planTitle){
    	//删除成绩时，不要删除计划 
    	DbService dbService=new DbService(activity);
    	ContentValues cv = new ContentValues();
		cv.put("isDel", 1);   //删除后设isDel为1,待下次同步
		Random random=new Random();
		// nextInt(666) yields 0 to 665, so by chance the new version can equal the old one.
		cv.put("versionNum",random.nextInt(666));  //新的版本号
		// Matches by plan id or by title, so other plans with the same title are marked as well.
		// The method returns true whatever the number of affected rows.
		dbService.update("achievement", cv, "plan_id=? or plan_title=?",new String[] {String.valueOf(planId),planTitle});
    	
		
		
    	return true;
    }
    /**
     * 查询已完成的计划数据
     * @return
     */
    public List<Map<String,String>> getFinishPlanToDb(){
    	DbService dbService = new DbService(activity); 
    	// Reads the plan table, not achievement: finished, non-deleted plans of the current uid,
    	// with id, title, level, addTime and toTime.
    	List<Map<String,String>> rList=dbService.listInfo(false,"plan", new String[]{"id,title,level,addTime,toTime"}, "isFinish=1 and uid="+uid+" and isDel!=1", null, null,null, null, null); //isFinish 表示是否完成 
    	return rList;
    }
}
