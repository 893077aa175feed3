/*
 * Keeps the in-memory camera sessions, keyed by device ID. loadAllCameras rebuilds the list from
 * database rows and passes each row through Add. For a known ID, Add updates the name and
 * password; otherwise it creates a session with EVCamera.Create. Remove, Clear, Start and Stop
 * lock on this object, while Add and the lookups do not.
 */
package com.fendavex.camera;

import android.content.Context;
import android.text.TextUtils;

import com.fendavex.dbutils.DBHelper;
import com.fendavex.utils.Pub;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CameraList {
	protected List<ICamera> _list = null;
	
	public int loadAllCameras(Context context){
		_list = new ArrayList<ICamera>();
		List<Map<String, String>> list = DBHelper.getAllCameras(context);
		for(Map<String, String> data : list){
			String name = data.get("name");
			String id = data.get("did");
			String user = data.get("user");
			if( !EVCamera.isVST( id ) ){
				// Rows whose ID does not start with uppercase VST ignore the stored user and take
				// the one from Pub.getCameraUser.
				user = Pub.getCameraUser(context);
			}	
			String pwd = data.get("pwd");
			Add(name, id, user, pwd);
		}
		return _list.size();
	}
	
	public boolean Add(String strName, String strDID, String strUser, String strPwd){
		ICamera camera = getCamera(strDID);
		if(camera != null) {
			camera.setName(strName);
			camera.setPwd(strPwd);			
			return true;
		}
		if((camera = EVCamera.Create(strName, strDID, strUser, strPwd)) != null){
			_list.add(camera);
			return true;
		}
		return false;
	}
	
	public void ReConnect(){
		for(ICamera camera : _list){
			if(!camera.isConnected()) camera.Start();
		}
	}
	
	public void CloseAll(){
		for(ICamera camera : _list) {
			camera.Stop();
		}
	}
	
	/**
	 * Returns null for any index at or past the end, for example index 3 on a list of three
	 * cameras.
	 */
	public ICamera getCamera(int index){
		if(_list.size() > index)
			return _list.get(index);
		return null;
	}
	
	public int getIndex(String strDID){
		for(int i = 0; i < _list.size(); i ++){
			if(_list.get(i).getID().equals(strDID)){
				return i;
			}
		}
		return -1;
	}
	
	public int count(){
		return _list.size();
	}
	
	public void Remove(String strDID){
		synchronized(this){
			ICamera camera = getCamera(strDID);
			if(camera != null) {
				_list.remove(camera);
			}
		}
	}
	
	public void Clear(){
		synchronized(this){
			_list.clear();
		}
	}
	
	public void Start(){
		synchronized(this){
			for(ICamera camera : _list){
				// Sleeps 100 ms before each camera, so with three cameras the last Start begins
				// about 300 ms in. An interrupt is swallowed and the loop goes on.
				try{ Thread.sleep(100); }
				catch(Exception e){}
				camera.Start();
			}
		}
	}
	
	public void Stop(){
		synchronized(this){
			for(ICamera camera : _list){
				try{ Thread.sleep(100); }
				catch(Exception e){}
				camera.Stop();
			}
		}
	}
	
	public ICamera getCamera(String strDID){
		
		// Null or empty IDs return null before the loop, so they never match a camera.
		if( TextUtils.isEmpty(strDID) ) return null;
		
		for(ICamera camera : _list){
			if(strDID.compareTo(camera.getID()) == 0) {
				return camera;
			}
		}
		return null;
	}
	
	
}
