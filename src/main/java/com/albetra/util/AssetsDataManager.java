/*
 * Keeps two JSON data files, a province/city list and a keyword list, in an fmdata folder under
 * the application cache path, and loads them into the FmTmApplication singleton. The constructor
 * copies each file from the APK assets when no file with its prefix exists yet. Later, the
 * check...Update methods compare the stored file name with a version string from the start entity.
 * The update...File methods replace a file with server text named after that version, and
 * setProvinceList/setKeyword parse a file into a BaseEntity. Every lookup goes by file-name prefix
 * and acts on the first match that listFiles returns.
 */
package com.albetra.util;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.albetra.FmTmApplication;
import com.albetra.entity.BaseEntity;
import com.albetra.entity.KeywordEntity;
import com.albetra.entity.ProvinceListEntity;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.apache.http.util.EncodingUtils;

public class AssetsDataManager {
	
	private Context mContext;
	/**
	 * This is both the asset name and the name the copy gets in the cache folder. It therefore
	 * carries the cityInfo_ prefix that the lookups search for.
	 */
	private String cityInfoName = "cityInfo_20120906";
	/**
	 * This is the asset name and the cached copy name for the keyword list, with the keywordsInfo_
	 * prefix.
	 */
	private String keywordsInfoName = "keywordsInfo_20120811";
	/**
	 * Both data files live in this folder. The path is built once per instance from the
	 * application cache path.
	 */
	private String cachePath = FmTmApplication.getInstance().getCachePath() + File.separator + "fmdata";

	/**
	 * The exists checks run first, and each calls checkDir, which creates the folder. The copy
	 * methods write into that folder but never create it themselves. Copy results are ignored
	 * here.
	 */
	public AssetsDataManager(Context context){
		this.mContext = context;
		if(!checkCityInfoFileExists()){
			copyCityInfoFile();
		}
		if(!checkKeywordsFileExists()){
			copyKeywordsInfoFile();
		}
	}
	
	/**
	 * 检查省市区是否存在
	 * @return
	 */
	public boolean checkCityInfoFileExists(){
		checkDir();
		File home = new File(cachePath);
		if (home.exists()) {
			File[] files = home.listFiles();
			// listFiles returns null when the path is not a readable directory, and that case is
			// reported as no file.
			if (files == null)
				return false;
			for (int i = 0; i < files.length; i++) {
				if(files[i].getName().contains("cityInfo_")){
					return true;
				}
            }
		}
		return false;
	}
	
	/**
	 * 检查城市更新
	 */
	public boolean checkCityinfoUpdate(){
		if(FmTmApplication.getInstance().getStartEntity() != null){
			String update = FmTmApplication.getInstance().getStartEntity().getProvinceUpdate();
			checkDir();
			File home = new File(cachePath);
			if (home.exists()) {
				File[] files = home.listFiles();
				if (files == null)
					return false;
				for (int i = 0; i < files.length; i++) {
					String name = files[i].getName();
					if(name.equals("cityInfo_"+update)){
						return false;
					}
				}
				return true;
			}
		}
		return false;
	}
	
	/**
	 * 更新省市区文件
	 * @param info
	 */
	public void updateCityInfoFile(String info){
		// The old city file is removed before writing. After any write or close error the new file
		// is deleted too, leaving no city file at all. A null start entity throws inside the try
		// block and ends in the same deletion.
		deleteCityInfoFile();
		BufferedOutputStream bufOs = null;
		try {
			bufOs = new BufferedOutputStream(new FileOutputStream(cachePath + File.separator + "cityInfo_"+FmTmApplication.getInstance().getStartEntity().getProvinceUpdate()));
			// getBytes uses the platform default charset, which is UTF-8 on Android. This matches
			// the UTF-8 decode in setProvinceList.
			bufOs.write(info.getBytes());
			bufOs.flush();
		} catch (Exception e) {
			deleteCityInfoFile();
		}finally {
			if (bufOs != null){
				try {
					bufOs.close();
				} catch (Exception e) {
					deleteCityInfoFile();
				}
			}
		}
	}
	
	/**
	 * 拷贝省市区文件
	 * @return
	 */
	public boolean copyCityInfoFile(){
		BufferedOutputStream bufOs = null;
		InputStream is = null;
		try {
			bufOs = new BufferedOutputStream(new FileOutputStream(cachePath + File.separator + cityInfoName));
			byte[] buffer = new byte[1024 * 10];
			int readlength = -1;
			is = mContext.getResources().getAssets().open(cityInfoName);
			// Only readlength bytes are written per pass, so the last partial chunk of the 10 KB
			// buffer adds no stale bytes.
			while ((readlength = is.read(buffer)) != -1) {
				bufOs.write(buffer, 0, readlength);
			}
			bufOs.flush();
		} catch (Exception e) {
			return false;
		} finally {
			try {
				if (bufOs != null)
					bufOs.close();
				if (is != null)
					is.close();
			} catch (Exception e) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * 删除省市区列表
	 */
	public boolean deleteCityInfoFile(){
		checkDir();
		File home = new File(cachePath);
		if (home.exists()) {
			File[] files = home.listFiles();
			if (files == null)
				return false;
			for (int i = 0; i < files.length; i++) {
				if(files[i].getName().contains("cityInfo_")){
					files[i].delete();
					return true;
				}
            }
		}
		return false;
	}
	
	/**
	 * 获取城市列表内容
	 */
	public boolean setProvinceList(){
		File home = new File(cachePath);
		if (home.exists()) {
			File[] files = home.listFiles();
			if (files == null)
				return false;
			for (int i = 0; i < files.length; i++) {
				String name = files[i].getName();
				if(name.contains("cityInfo_")){
					FileInputStream fin = null;
					try {
						fin = new FileInputStream(cachePath + File.separator + name);
						if(fin != null){
							int length = fin.available();
							byte [] buffer = new byte[length];
							fin.read(buffer, 0, length);
							String res = EncodingUtils.getString(buffer, "UTF-8");
							if(!TextUtils.isEmpty(res)){
								// The anonymous TypeReference keeps the generic argument, so
								// fastjson builds resContent as a ProvinceListEntity.
								BaseEntity<ProvinceListEntity> entity = JSON.parseObject(res, new TypeReference<BaseEntity<ProvinceListEntity>>(){});
								FmTmApplication.getInstance().setProvinceListEntity(entity.getResContent());
							}
							fin.close();
						}
					} catch (Exception e) {
						return false;
					} finally {
						if (fin != null) {
							try {
								fin.close();
							} catch (Exception e) {
							}
						}
					}
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * 检查热搜词是否存在
	 * @return
	 */
	public boolean checkKeywordsFileExists(){
		checkDir();
		File home = new File(cachePath);
		if (home.exists()) {
			File[] files = home.listFiles();
			if (files == null)
				return false;
			for (int i = 0; i < files.length; i++) {
				if(files[i].getName().contains("keywordsInfo_")){
					return true;
				}
            }
		}
		return false;
	}
	
	/**
	 * 拷贝keywords文件
	 * @return
	 */
	public boolean copyKeywordsInfoFile(){
		BufferedOutputStream bufOs = null;
		InputStream is = null;
		try {
			bufOs = new BufferedOutputStream(new FileOutputStream(cachePath + File.separator + keywordsInfoName));
			byte[] buffer = new byte[1024 * 10];
			int readlength = -1;
			is = mContext.getResources().getAssets().open(keywordsInfoName);
			while ((readlength = is.read(buffer)) != -1) {
				bufOs.write(buffer, 0, readlength);
			}
			bufOs.flush();
		} catch (Exception e) {
			return false;
		} finally {
			try {
				if (bufOs != null)
					bufOs.close();
				if (is != null)
					is.close();
			} catch (Exception e) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 *删除keywords文件
	 */
	public boolean deleteKeywordsFile(){
		checkDir();
		File home = new File(cachePath);
		if (home.exists()) {
			File[] files = home.listFiles();
			if (files == null)
				return false;
			for (int i = 0; i < files.length; i++) {
				if(files[i].getName().contains("keywordsInfo_")){
					files[i].delete();
					return true;
				}
            }
		}
		return false;
	}
	
	/**
	 * 获取热搜词内容
	 */
	public boolean setKeyword(){
		File home = new File(cachePath);
		if (home.exists()) {
			File[] files = home.listFiles();
			if (files == null)
				return false;
			for (int i = 0; i < files.length; i++) {
				String name = files[i].getName();
				if(name.contains("keywordsInfo_")){
					FileInputStream fin = null;
					try {
						fin = new FileInputStream(cachePath + File.separator + name);
						if(fin != null){
							int length = fin.available();
							byte [] buffer = new byte[length];
							fin.read(buffer, 0, length);
							String res = EncodingUtils.getString(buffer, "UTF-8");
							if(!TextUtils.isEmpty(res)){
								BaseEntity<KeywordEntity> entity = JSON.parseObject(res, new TypeReference<BaseEntity<KeywordEntity>>(){});
								FmTmApplication.getInstance().setKeywordEntity(entity.getResContent());
							}
							fin.close();
						}
					} catch (Exception e) {
						return false;
					} finally {
						if (fin != null) {
							try {
								fin.close();
							} catch (Exception e) {
							}
						}
					}
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * 检查keywords文件更新
	 */
	public boolean checkKeywordsUpdate(){
		if(FmTmApplication.getInstance().getStartEntity() != null){
			String update = FmTmApplication.getInstance().getStartEntity().getKeywordUpdate();
			checkDir();
			File home = new File(cachePath);
			if (home.exists()) {
				File[] files = home.listFiles();
				if (files == null)
					return false;
				for (int i = 0; i < files.length; i++) {
					String name = files[i].getName();
					if(name.equals("keywordsInfo_"+update)){
						return false;
					}
				}
				return true;
			}
		}
		return false;
	}
	
	/**
	 * 更新keywork文件
	 * @param info
	 */
	public void updateKeywordsInfoFile(String info){
		// Replaces the keyword file the same way updateCityInfoFile replaces the city file,
		// including deletion on any error.
		deleteKeywordsFile();
		BufferedOutputStream bufOs = null;
		try {
			bufOs = new BufferedOutputStream(new FileOutputStream(cachePath + File.separator + "keywordsInfo_"+FmTmApplication.getInstance().getStartEntity().getKeywordUpdate()));
			bufOs.write(info.getBytes());
			bufOs.flush();
		} catch (Exception e) {
			deleteKeywordsFile();
		}finally {
			if (bufOs != null){
				try {
					bufOs.close();
				} catch (Exception e) {
					deleteKeywordsFile();
				}
			}
		}
	}
	
	/**
	 * mkdirs also creates missing parent folders. Its result is unchecked, so callers detect
	 * failure through home.exists().
	 */
	private void checkDir() {
		File dirHome = new File(cachePath);
		if (!dirHome.exists())
			dirHome.mkdirs();
    }
}
