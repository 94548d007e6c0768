/*
 * Stores teams and their members in the SQLite tables team and member, linked by the team_id
 * column rather than the row _id. save writes the team row, then replaces every member row for
 * that team_id, all inside one transaction so a failure leaves the old roster intact. getTeam
 * loads the first team row for a team_id and attaches its members ordered by seqnum. getMember
 * finds one member by team_id and number. Each public method opens its own connection and closes
 * it before returning.
 */
package org.telnotix.board.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import org.telnotix.board.entity.Member;
import org.telnotix.board.entity.Team;

public class TeamDao {

	/**
	 * Sentinel stored in the number column for members without a number; getMember(Cursor) turns
	 * it back into null.
	 */
	private final int INVALID_NUMBER = -1;
	private DatabaseOpenHelper helper = null;
	
	public TeamDao(Context context){
		helper = new DatabaseOpenHelper(context);
	}
	
	public Team save(Team team) {
		SQLiteDatabase db = helper.getWritableDatabase();
		db.beginTransaction();
		try {
			ContentValues values = new ContentValues();
			values.put("_id", team.getId());
			values.put("team_id", team.getTeamId());
			values.put("name", team.getName());
			values.put("note", team.getNote());
			// A null _id means the team was never stored, so it is inserted and the new row id
			// kept; otherwise the row is updated in place.
			if(team.getId() == null) {
				team.setId(db.insert("team", null, values));
			} else {
				db.update("team", values, "_id=?", new String[]{String.valueOf(team.getId())});
			}
			//delete team member
			db.delete("member", "team_id=?", new String[]{String.valueOf(team.getTeamId())});
			//insert team member
			List<Member> members = team.getMembers();
			// The delete above removed all rows with this team_id, so each kept member is inserted
			// fresh with a new _id, and the passed objects are changed in place. Entries with
			// neither number nor name are dropped, and a named member with no number is stored as
			// -1.
			for(Member member : members){
				if(member.getNumber() == null && member.getName() == null) {
					continue;
				}
				if(member.getNumber() == null){
					member.setNumber(INVALID_NUMBER);
				}
				//insert new
				member.setId(null);
				member.setTeamId(team.getTeamId());
				values = new ContentValues();
				// _id is null here, so SQLite assigns the key that insert returns.
				values.put("_id", member.getId());
				values.put("team_id", member.getTeamId());
				values.put("number", member.getNumber());
				values.put("position", member.getPosition());
				values.put("name", member.getName());
				values.put("note", member.getNote());
				values.put("seqnum", member.getSeqnum());
				member.setId(db.insert("member", null, values));
			}
			db.setTransactionSuccessful();
		} finally{
			db.endTransaction();
			db.close();
		}
		return team;
	}
	
	public void delete(int teamId) {
		SQLiteDatabase db = helper.getWritableDatabase();
		db.beginTransaction();
		try {
			//delete team member
			db.delete("member", "team_id=?", new String[]{String.valueOf(teamId)});
			//delete team
			db.delete("team", "team_id=?", new String[]{String.valueOf(teamId)});
			db.setTransactionSuccessful();
		} finally{
			db.endTransaction();
			db.close();
		}
	}	
	
	public Team getTeam(int teamId){
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor cursor = db.query("team", null, 
				"team_id=?", 
				new String[]{String.valueOf(teamId)}, null, null, "_id");
		Team team = null;
		try {
			cursor.moveToFirst();
			// When several rows share a team_id, only the first by _id is used; with no row the
			// result stays null.
			if (!cursor.isAfterLast()) {
				team = getTeam(cursor);
				// Members are read through the same open connection, before the finally block
				// closes it.
				List<Member> members = getMember(db, teamId);
				team.setMembers(members);
			}
		} finally {
			cursor.close();
			db.close();
		}
		return team;
	}

	public Member getMember(int teamId, int number) {
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor cursor = db.query("member", null, 
				"team_id=? AND number=?", 
				new String[]{String.valueOf(teamId), String.valueOf(number)}, null, null, null);
		try {
			cursor.moveToFirst();
			if (!cursor.isAfterLast()) {
				return getMember(cursor);
			}else{
				return null;
			}
		} finally {
			cursor.close();
			db.close();
		}
	}
	
	/**
	 * Reads every member of a team ordered by seqnum; the caller owns db and closes it.
	 */
	private List<Member> getMember(SQLiteDatabase db, int teamId){
		List<Member> members = new ArrayList<Member>();
		Cursor cursor = db.query("member", null, 
				"team_id=?", 
				new String[]{String.valueOf(teamId)}, null, null, "seqnum");
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			members.add(getMember(cursor));
			cursor.moveToNext();
		}
		cursor.close();
		return members;
	}
	
	private Team getTeam(Cursor cursor){
		Team team = new Team();
		// Columns are read by position, so they must follow the table's column order: _id,
		// team_id, name, note.
		team.setId(cursor.getLong(0));
		team.setTeamId(cursor.getInt(1));
		team.setName(cursor.getString(2));
		team.setNote(cursor.getString(3));
		return team;
	}

	private Member getMember(Cursor cursor){
		Member member = new Member();
		member.setId(cursor.getLong(0));
		member.setTeamId(cursor.getInt(1));
		//a stored invalid number means the member has no number
		int number = cursor.getInt(2);
		if(number == INVALID_NUMBER){
			member.setNumber(null);
		}else{
			member.setNumber(number);
		}
		member.setPosition(cursor.getString(3));
		member.setName(cursor.getString(4));
		member.setNote(cursor.getString(5));
		member.setSeqnum(cursor.getInt(6));
		return member;
	}
}
