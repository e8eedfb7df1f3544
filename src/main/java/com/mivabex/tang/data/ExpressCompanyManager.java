/*
 * Loads the express-company list from the "express.txt" asset, where each line is "name-code".
 * Codes are lowercased and mapped to their models, a pinyin and a first-letter index are derived,
 * and the list is sorted and regrouped into A to Z then "#" buckets, recording which letters
 * occur. Separately it keeps up to ten recently chosen company codes, most recent first and saved
 * as JSON in SharedPreferences, and rebuilds them as "★" copies shown ahead of the full list. init
 * must run first: getData, getIndexs and getExpressModel read only what it builds, and common
 * codes resolve only against companies already loaded.
 */
package com.mivabex.tang.data;

import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.mivabex.tang.MainApplication;

import common.utils.AppUtils;
import common.utils.CharacterParser;
import common.utils.DebugLog;
import common.utils.FileUtils;
import common.utils.PinyinComparator;
import common.utils.SharedPreferencesUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExpressCompanyManager {
    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static ExpressCompanyManager mInstance = new ExpressCompanyManager();
    /**
     * The 27 section labels; a label's position here is the same slot in indexMark.
     */
    public static String[] index = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L",
            "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"};

    /**
     * Keyed by the lowercased code and filled in filledData; init does not clear it, so a reload
     * overwrites entries that have the same code.
     */
    private Map<String,ExpressCompanyModel> expressComapnyMap = new HashMap<String,ExpressCompanyModel>();

    private List<ExpressCompanyModel> SourceDateList = new ArrayList<ExpressCompanyModel>();

    /**
     * Most recent first, at most ten entries, and mirrored to the "common_express_company"
     * preference.
     */
    private List<String> commonCompanyIds = new ArrayList<String>();
    private List<ExpressCompanyModel> commonCompanyList = new ArrayList<ExpressCompanyModel>();

    private List<String> allIndex = new ArrayList<String>();
    /**
     * Set to 1 for each label that has at least one company. init only ever sets entries, so a
     * letter once marked stays marked for the life of the singleton.
     */
    private int[] indexMark = new int[27];

    private CharacterParser characterParser;
    private PinyinComparator pinyinComparator;

    private ExpressCompanyManager(){
        characterParser = CharacterParser.getInstance();
        pinyinComparator = new PinyinComparator();
    }

    public static ExpressCompanyManager getInstance(){
        return mInstance;
    }

    /**
     * Returns a new list with the starred common copies first and then the full list, so a common
     * company appears twice with different index values.
     */
    public List<ExpressCompanyModel> getData(){
        List<ExpressCompanyModel> resutList = new ArrayList<ExpressCompanyModel>();
        resutList.addAll(commonCompanyList);
        resutList.addAll(SourceDateList);
        return resutList;
    }

    /**
     * Returns a copy of the letter list, with "★" put in front when common companies exist, so
     * that the sections line up with getData.
     */
    public List<String> getIndexs(){
        List<String> indexs = new ArrayList<String>();
        for(String string : allIndex){
            indexs.add(string);
        }
        if(commonCompanyList != null && commonCompanyList.size() > 0){
            indexs.add(0,"★");
        }
        return indexs;
    }

    /**
     * The lookup must use a lowercase code, because filledData lowercased the keys; it returns
     * null for unknown codes or before init.
     */
    public ExpressCompanyModel getExpressModel(String code){
        return expressComapnyMap.get(code);
    }

    /**
     * Moves the chosen code to the front. Any earlier occurrence is removed first, then the code
     * is inserted at 0, and the entry at position 10 is dropped if the list grew past ten.
     * Example: with ten stored codes and a new one, the size becomes 11 and the oldest code is
     * removed; re-choosing a stored code keeps the size the same. The list is saved and the
     * starred list rebuilt after each call.
     */
    public void slecteCompany(ExpressCompanyModel model){
        int size = commonCompanyIds.size();
        for(int i=0;i < size;i++){
            if(model.getCode().equals(commonCompanyIds.get(i))){
                commonCompanyIds.remove(i);
                break;
            }
        }
        commonCompanyIds.add(0,model.getCode());
        if(commonCompanyIds.size() > 10){
            commonCompanyIds.remove(10);
        }
        SharedPreferencesUtil.getInstance().putString(
                "common_express_company", AppUtils.gson.toJson(commonCompanyIds));
        resetCommonExpressList();
    }

    /**
     * Walks the ids in stored order and skips any id not in SourceDateList. New models are made so
     * that setting the index to "★" leaves the entries in the full list unchanged.
     */
    private void resetCommonExpressList(){
        commonCompanyList.clear();
        for(String id : commonCompanyIds){
            for (ExpressCompanyModel model : SourceDateList){
                if(model.getCode().equals(id)){
                    ExpressCompanyModel newModel = new ExpressCompanyModel();
                    newModel.setCode(model.getCode());
                    newModel.setName(model.getName());
                    newModel.setIndex("★");
                    commonCompanyList.add(newModel);
                    break;
                }
            }

        }
    }

    public void init(){
        SourceDateList.clear();
        allIndex.clear();
        try {
            // A malformed line stops the read but keeps the companies parsed before it; see
            // readExpressFromTxt.
            List<ExpressCompanyModel> list = readExpressFromTxt();
            SourceDateList = filledData(list);
            Collections.sort(SourceDateList, pinyinComparator);

            List<ExpressCompanyModel> tempList = new ArrayList<ExpressCompanyModel>();
            // Twenty-seven passes over the sorted list each pick up one label's companies in their
            // sorted order. Every index is one of these labels, so no company is dropped.
            for(int i=0;i<=26;i++){
                for (ExpressCompanyModel model : SourceDateList) {
                    if(model.getIndex().equals(index[i])){
                        tempList.add(model);
                        indexMark[i] = 1;
                    }
                }
            }

            for(int i=0;i<indexMark.length;i++){
                if(indexMark[i] == 1){
                    allIndex.add(index[i]);
                }
            }
            SourceDateList = tempList;
        }catch (Exception e){
            e.printStackTrace();
        }

        // Saved codes are read only while the in-memory list is empty, so later init calls keep
        // the selections made in this session.
        if(commonCompanyIds.size() == 0) {
            String list = SharedPreferencesUtil.getInstance().getString("common_express_company", "");
            if (!TextUtils.isEmpty(list)) {
                List<String> companyList = AppUtils.gson.fromJson(list, new TypeToken<List<String>>() {
                }.getType());
                if (companyList != null && companyList.size() > 0) {
                    commonCompanyIds.addAll(companyList);
                }
                resetCommonExpressList();
            }
        }
    }

    /**
     * Writes each company as "name-code" with a CRLF ending, the format readExpressFromTxt parses,
     * after deleting any existing file.
     */
    private void wirteFile(List<ExpressCompanyModel> list){
        File file = new File("/sdcard/express.txt");
        StringBuilder sb = new StringBuilder();
        if(file.exists()){
            file.delete();
        }
        for(ExpressCompanyModel expressCompanyModel : list){
            sb.append(expressCompanyModel.getName()).append("-").append(expressCompanyModel.getCode()).append(
            "\r\n");
        }
        DebugLog.v("file",sb.toString());
        try{
            FileUtils.writeUtf8(file,sb.toString());
        }catch (IOException e){
            DebugLog.v("file",e.toString());
            e.printStackTrace();
        }
    }

    private List<ExpressCompanyModel> readExpressFromTxt(){
        List<ExpressCompanyModel> list = new ArrayList<ExpressCompanyModel>();
        StringBuilder sb = new StringBuilder();
        try(InputStreamReader inputReader = new InputStreamReader( MainApplication.getContext().getResources().getAssets().open("express.txt"));
            BufferedReader bufReader = new BufferedReader(inputReader)){
            String line="";
            while((line = bufReader.readLine()) != null){
                ExpressCompanyModel model = new ExpressCompanyModel();
                // Only the first two parts are used: "A-b-c" gives the name "A" and the code "b".
                // A line without "-" throws ArrayIndexOutOfBoundsException, which the catch ends
                // the read on.
                String[] code = line.split("-");
                model.setName(code[0]);
                model.setCode(code[1]);
                list.add(model);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Joins all lines into one string and lets Gson parse it as a list of models; on an
     * IOException an empty list is returned.
     */
    private List<ExpressCompanyModel> readExpressFromJson(){
        List<ExpressCompanyModel> list = new ArrayList<ExpressCompanyModel>();
        StringBuilder sb = new StringBuilder();
        try{
            InputStreamReader inputReader = new InputStreamReader( MainApplication.getContext().getResources().getAssets().open("express_company.json"));
            BufferedReader bufReader = new BufferedReader(inputReader);
            String line="";
            while((line = bufReader.readLine()) != null){
                sb.append(line);
            }
            Type type = new TypeToken<List<ExpressCompanyModel>>(){}.getType();
            list = AppUtils.gson.fromJson(sb.toString(),type);
        }catch (IOException e){
            e.printStackTrace();
        }
        return  list;
    }

    /**
     * Changes the given models in place and returns the same list; it also records each one in the
     * code map.
     */
    private List<ExpressCompanyModel> filledData(List<ExpressCompanyModel> list){
        int size = list.size();
        for (int i = 0; i < size; i++) {
            list.get(i).setCode(list.get(i).getCode().toLowerCase());
            expressComapnyMap.put(list.get(i).getCode(),list.get(i));
            String pinyin = characterParser.getSelling(list.get(i).getName());
            list.get(i).setPinyin(pinyin);
            // An empty pinyin makes this substring throw. Example: a pinyin of "shunfeng" gives
            // "S", and one that starts with a digit falls to "#".
            String sortString = pinyin.substring(0, 1).toUpperCase();

            // 正则表达式，判断首字母是否是英文字母
            if (sortString.matches("[A-Z]")) {
                list.get(i).setIndex(sortString.toUpperCase());
            } else {
                list.get(i).setIndex("#");
            }
        }
        return list;
    }

}
