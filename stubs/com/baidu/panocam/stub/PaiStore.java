// Stand-in for the app's web API server: the in-memory state and rules behind PaiServer (tasks, uploads, albums, likes, messages).
package com.baidu.panocam.stub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Task states as the app reads them: 1 open, 2 claimed, 3 claimed with photos, 4 committed (auditing),
 * 8 failed audit, 9 released, 10 passed (in the map). Level 0 jobs are tasks of the square, level 3 jobs
 * hold one photo a user put on the map himself. Message types: 1 task, 2 own photo, 3 web page.
 */
public class PaiStore {

    public static final int ERR_NOT_LOGGED_IN = 110;
    public static final int ERR_NO_JOB = 2;
    public static final int ERR_STATE = 3;
    public static final int ERR_NO_PANO = 4;
    public static final int ERR_FEW_PHOTOS = 5;
    public static final int ERR_ALREADY = 208;
    public static final int ERR_UNKNOWN_QT = 404;

    public static final int MSG_TASK = 1;
    public static final int MSG_HAND = 2;
    public static final int MSG_MARKET = 3;

    static class User {
        String bduss, uid, name;
        int integral;
        final List<Msg> msgs = new ArrayList<Msg>();
    }

    static class Pic {
        String panoid, name, uid;
        int audit, status;
    }

    static class Job {
        String id, name, city, district, street, streetNumber, address, ownerUid;
        int type, level, minNum, maxNum, reward, status = 1, clicks, shares;
        double lng, lat;
        long expire, claimedAt;
        JSONObject intro;
        final List<Pic> pics = new ArrayList<Pic>();
        final Set<String> likes = new LinkedHashSet<String>();
    }

    static class Msg {
        int id, type;
        String title, content, jobId, webUrl;
        long time;
        boolean read;
    }

    private final Map<String, User> usersByBduss = new LinkedHashMap<String, User>();
    private final Map<String, Job> jobs = new LinkedHashMap<String, Job>();
    private final Map<String, byte[]> uploads = new HashMap<String, byte[]>();
    private final List<JSONObject> pois = new ArrayList<JSONObject>();
    private JSONArray ranks = new JSONArray();
    private JSONArray cities = new JSONArray();
    private String root = "";
    private int counter = 1;
    private long clock = 1;

    /** Loads the shipped data set from dir (dataset.json, cities.json). */
    public synchronized void load(File dir) throws Exception {
        JSONObject data = new JSONObject(read(new File(dir, "dataset.json")));
        cities = new JSONArray(read(new File(dir, "cities.json")));
        ranks = data.getJSONArray("ranks");
        JSONArray users = data.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject u = users.getJSONObject(i);
            seedUser(u.getString("bduss"), u.getString("pai_uid"), u.getString("name")).integral = u.optInt("integral");
        }
        long now = System.currentTimeMillis() / 1000;
        JSONArray list = data.getJSONArray("jobs");
        for (int i = 0; i < list.length(); i++) {
            JSONObject o = list.getJSONObject(i);
            Job j = new Job();
            j.id = o.getString("job_id");
            j.name = o.getString("name");
            j.type = o.getInt("job_type");
            j.lng = o.getDouble("lng");
            j.lat = o.getDouble("lat");
            j.city = o.optString("city");
            j.district = o.optString("district");
            j.street = o.optString("street");
            j.streetNumber = o.optString("street_number");
            j.address = o.optString("address");
            j.minNum = o.getInt("min_num");
            j.maxNum = o.getInt("max_num");
            j.reward = o.getInt("reward_integer");
            j.expire = now + o.optLong("expire_days", 30) * 86400L;
            j.intro = data.getJSONObject("intro");
            jobs.put(j.id, j);
        }
        JSONArray works = data.getJSONArray("works");
        for (int i = 0; i < works.length(); i++) {
            JSONObject w = works.getJSONObject(i);
            Job j = jobs.get(w.getString("job_id"));
            j.ownerUid = w.getString("pai_uid");
            j.status = w.getInt("status");
            j.clicks = w.optInt("clicks");
            j.claimedAt = clock++;
            JSONArray likes = w.getJSONArray("likes");
            for (int k = 0; k < likes.length(); k++) {
                j.likes.add(likes.getString(k));
            }
            JSONArray pics = w.getJSONArray("pics");
            for (int k = 0; k < pics.length(); k++) {
                JSONObject p = pics.getJSONObject(k);
                Pic pic = new Pic();
                pic.panoid = p.getString("panoid");
                pic.name = p.getString("name");
                pic.uid = j.ownerUid;
                pic.audit = p.optInt("audit_result");
                pic.status = p.optInt("status");
                j.pics.add(pic);
            }
        }
        JSONArray p = data.getJSONArray("pois");
        for (int i = 0; i < p.length(); i++) {
            pois.add(p.getJSONObject(i));
        }
    }

    static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    public synchronized void setRoot(String root) {
        this.root = root;
    }

    /** Registers (or renames) the user that the cookie BDUSS=bduss signs in. */
    public synchronized User seedUser(String bduss, String uid, String name) {
        User u = usersByBduss.get(bduss);
        if (u == null) {
            u = new User();
            u.bduss = bduss;
            usersByBduss.put(bduss, u);
        }
        u.uid = uid;
        u.name = name;
        return u;
    }

    /** The user a cookie names; an unknown non-empty BDUSS is a new account (the passport vouches for it). */
    private User user(String bduss) {
        if (bduss == null || bduss.length() == 0 || "null".equals(bduss)) {
            return null;
        }
        User u = usersByBduss.get(bduss);
        if (u == null) {
            int n = 2000 + counter++;
            u = seedUser(bduss, String.valueOf(n), "拍客" + n);
        }
        return u;
    }

    private User userByUid(String uid) {
        for (User u : usersByBduss.values()) {
            if (u.uid.equals(uid)) {
                return u;
            }
        }
        return null;
    }

    /** Answers a qt call; params are the query and form fields, bduss the cookie (or null). */
    public synchronized JSONObject handle(String qt, Map<String, String> p, String bduss) throws JSONException {
        if (qt == null) {
            return error(ERR_UNKNOWN_QT, "no qt");
        }
        switch (qt) {
            case "getnearjob": return nearJobs(p);
            case "arealist": return new JSONObject().put("errno", 0).put("data", cities);
            case "appjobst": return jobState(p.get("job_id"));
            case "appclaimjob": return claim(user(bduss), p.get("job_id"));
            case "appdropjob": return drop(user(bduss), p.get("job_id"));
            case "appsubmitjob": return submit(user(bduss), p.get("job_id"));
            case "apppersonaljoblist": return personalJobs(user(bduss), p);
            case "getuserjob": return userJobs(p);
            case "getpics": return pics(p.get("jobid"), p.get("uid"));
            case "jobinfo": return jobInfo(p.get("job_id"));
            case "islike": return isLike(user(bduss), p.get("theme_id"));
            case "sendLike": return sendLike(user(bduss), p.get("theme_id"));
            case "share": return share(p.get("job_id"));
            case "jijin": return featured(p);
            case "appmsglist": return messages(user(bduss), p);
            case "applogin":
            case "applogout": return bindChannel(user(bduss));
            default: return error(ERR_UNKNOWN_QT, "unknown qt " + qt);
        }
    }

    static JSONObject error(int errno, String msg) throws JSONException {
        return new JSONObject().put("errno", errno).put("errmsg", msg);
    }

    static JSONObject ok(Object data) throws JSONException {
        JSONObject o = new JSONObject().put("errno", 0).put("errmsg", "");
        return data == null ? o : o.put("data", data);
    }

    static int intParam(Map<String, String> p, String key, int def) {
        try {
            return Integer.parseInt(p.get(key));
        } catch (Exception e) {
            return def;
        }
    }

    /** Great-circle distance in metres. */
    static double distance(double lng1, double lat1, double lng2, double lat2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371000.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private JSONObject nearJobs(Map<String, String> p) throws JSONException {
        String[] point = String.valueOf(p.get("point")).split(",");
        if (point.length != 2) {
            return error(1, "bad point");
        }
        final double lng = Double.parseDouble(point[0]), lat = Double.parseDouble(point[1]);
        List<Job> open = new ArrayList<Job>();
        for (Job j : jobs.values()) {
            if (j.level == 0 && (j.status == 1 || j.status == 9)) {
                open.add(j);
            }
        }
        Collections.sort(open, (a, b) -> Double.compare(distance(lng, lat, a.lng, a.lat), distance(lng, lat, b.lng, b.lat)));
        int num = intParam(p, "num", 200);
        JSONArray data = new JSONArray();
        for (int i = 0; i < open.size() && i < num; i++) {
            Job j = open.get(i);
            data.put(new JSONObject().put("job_id", j.id).put("name", j.name).put("max_num", j.maxNum)
                    .put("min_num", j.minNum).put("reward_integer", j.reward).put("job_type", j.type)
                    .put("job_level", j.level).put("dis", (int) Math.round(distance(lng, lat, j.lng, j.lat))));
        }
        return ok(data);
    }

    private JSONObject picJson(Pic pic) throws JSONException {
        // The blank key is the one the app reads for the photo id (and inner id): the pano id.
        return new JSONObject().put("", pic.panoid).put("panoid", pic.panoid).put("name", pic.name)
                .put("thumb_url", imageUrl(pic.panoid)).put("audit_result", pic.audit)
                .put("audit_desc", pic.audit == 2 ? "不符合任务要求" : "").put("status", pic.status);
    }

    String imageUrl(String panoid) {
        return root + "pic/" + panoid + ".jpg";
    }

    String headUrl(String uid) {
        return root + "head/" + uid + ".jpg";
    }

    private JSONObject jobState(String jobId) throws JSONException {
        Job j = jobs.get(jobId);
        if (j == null) {
            return error(ERR_NO_JOB, "no such job");
        }
        // The blank key is the one the app reads for the task's place, [lng, lat].
        JSONObject job = new JSONObject().put("job_id", j.id).put("name", j.name)
                .put("job_level", j.level).put("status", j.status).put("expire_time", j.expire)
                .put("reward_integer", j.reward).put("left_num", Math.max(0, j.maxNum - j.pics.size()))
                .put("job_type", j.type).put("min_num", j.minNum).put("max_num", j.maxNum)
                .put("city", j.city).put("district", j.district).put("street", j.street)
                .put("street_number", j.streetNumber).put("address", j.address)
                .put("", new JSONArray().put(j.lng).put(j.lat));
        if (j.intro != null) {
            job.put("intro", j.intro);
        }
        JSONArray pics = new JSONArray();
        for (Pic pic : j.pics) {
            pics.put(picJson(pic));
        }
        JSONObject data = new JSONObject().put("job", job).put("pics", pics);
        if (j.level == 3 && !j.pics.isEmpty()) {
            String panoid = j.pics.get(0).panoid;
            data.put("work", new JSONObject().put("", panoid).put("pano", new JSONObject().put("panoid", panoid)));
        }
        return ok(data);
    }

    private JSONObject claim(User u, String jobId) throws JSONException {
        Job j = jobs.get(jobId);
        if (u == null) {
            return error(ERR_NOT_LOGGED_IN, "请先登录");
        }
        if (j == null || j.level != 0) {
            return error(ERR_NO_JOB, "任务不存在");
        }
        if (j.status != 1 && j.status != 9) {
            return error(ERR_STATE, "任务已被领取");
        }
        j.status = 2;
        j.ownerUid = u.uid;
        j.claimedAt = clock++;
        message(u, MSG_TASK, "任务领取成功", j.name, j.id, null);
        return ok(new JSONObject().put("job_id", j.id));
    }

    private Job owned(User u, String jobId) {
        Job j = jobs.get(jobId);
        return j != null && u != null && u.uid.equals(j.ownerUid) ? j : null;
    }

    private JSONObject drop(User u, String jobId) throws JSONException {
        JSONObject data = new JSONObject().put("job_id", jobId == null ? "" : jobId);
        if (u == null) {
            return error(ERR_NOT_LOGGED_IN, "请先登录").put("data", data);
        }
        Job j = owned(u, jobId);
        if (j == null || j.level != 0 || (j.status != 2 && j.status != 3 && j.status != 8)) {
            return error(ERR_STATE, "不能放弃该任务").put("data", data);
        }
        j.status = 1;
        j.ownerUid = null;
        j.pics.clear();
        return ok(data);
    }

    private JSONObject submit(User u, String jobId) throws JSONException {
        if (u == null) {
            return error(ERR_NOT_LOGGED_IN, "请先登录");
        }
        Job j = owned(u, jobId);
        if (j == null || (j.status != 2 && j.status != 3 && j.status != 8)) {
            return error(ERR_STATE, "不能提交该任务");
        }
        if (j.pics.size() < j.minNum) {
            return error(ERR_FEW_PHOTOS, "至少需要上传" + j.minNum + "张照片");
        }
        j.status = 4;
        message(u, MSG_TASK, "任务已提交，等待审核", j.name, j.id, null);
        return ok(new JSONObject().put("job_id", j.id));
    }

    /** A stored multipart upload: checks the token against the file, keeps the file, names its pano id. */
    public synchronized JSONObject upload(Map<String, String> p, byte[] file) throws JSONException {
        if (file == null || file.length == 0) {
            return new JSONObject().put("code", 1).put("errmsg", "no file");
        }
        if (!md5(file).equalsIgnoreCase(String.valueOf(p.get("token")))) {
            return new JSONObject().put("code", 2).put("errmsg", "token mismatch");
        }
        String panoid = "pano" + (counter++);
        uploads.put(panoid, file);
        return new JSONObject().put("code", 0).put("errmsg", "")
                .put("result", new JSONObject().put("panoid", panoid).put("img_url", imageUrl(panoid)));
    }

    public synchronized byte[] uploaded(String panoid) {
        return uploads.get(panoid);
    }

    /** A task photo: the uploaded pano joins the user's claimed task. */
    public synchronized JSONObject uploadTaskPic(Map<String, String> p, String bduss) throws JSONException {
        User u = user(bduss);
        if (u == null) {
            return error(ERR_NOT_LOGGED_IN, "请先登录");
        }
        Job j = owned(u, p.get("job_id"));
        if (j == null || (j.status != 2 && j.status != 3 && j.status != 8)) {
            return error(ERR_STATE, "任务未领取");
        }
        String pid = p.get("pid");
        if (pid == null || !uploads.containsKey(pid)) {
            return error(ERR_NO_PANO, "照片未上传");
        }
        if (j.pics.size() >= j.maxNum) {
            return error(ERR_STATE, "照片数量已满");
        }
        for (Pic pic : j.pics) {
            if (pic.panoid.equals(pid)) {
                return error(ERR_ALREADY, "照片已上传");
            }
        }
        Pic pic = new Pic();
        pic.panoid = pid;
        pic.name = p.get("realname");
        pic.uid = u.uid;
        j.pics.add(pic);
        if (j.status == 2) {
            j.status = 3;
        }
        return ok(new JSONObject().put("job_id", j.id).put("panoid", pid));
    }

    /** A user's own photo put on the map: it becomes a level-3 job awaiting audit. */
    public synchronized JSONObject uploadOwnPhoto(Map<String, String> p, String bduss) throws JSONException {
        User u = user(bduss);
        if (u == null) {
            return error(ERR_NOT_LOGGED_IN, "请先登录");
        }
        String pid = p.get("pid");
        if (pid == null || !uploads.containsKey(pid)) {
            return error(ERR_NO_PANO, "照片未上传");
        }
        for (Job j : jobs.values()) {
            for (Pic pic : j.pics) {
                if (pic.panoid.equals(pid)) {
                    return error(ERR_ALREADY, "照片已同步").put("data", new JSONObject().put("job_id", j.id));
                }
            }
        }
        Job j = new Job();
        j.id = "u" + (counter++);
        j.level = 3;
        j.status = 4;
        j.name = p.get("poi_name");
        j.address = p.get("address");
        j.ownerUid = u.uid;
        j.claimedAt = clock++;
        String[] loc = String.valueOf(p.get("location")).split(",");
        if (loc.length == 2) {
            j.lat = Double.parseDouble(loc[0]);
            j.lng = Double.parseDouble(loc[1]);
        }
        Pic pic = new Pic();
        pic.panoid = pid;
        pic.name = j.name;
        pic.uid = u.uid;
        j.pics.add(pic);
        jobs.put(j.id, j);
        message(u, MSG_HAND, "照片已提交，等待审核", j.name, j.id, null);
        return ok(new JSONObject().put("job_id", j.id));
    }

    private void message(User u, int type, String title, String content, String jobId, String webUrl) {
        Msg m = new Msg();
        m.id = counter++;
        m.type = type;
        m.title = title;
        m.content = content;
        m.jobId = jobId;
        m.webUrl = webUrl;
        m.time = System.currentTimeMillis() / 1000;
        u.msgs.add(0, m);
    }

    /** A web-page notice for every user (what an operator sends). */
    public synchronized void broadcast(String title, String content, String webUrl) {
        for (User u : usersByBduss.values()) {
            message(u, MSG_MARKET, title, content, null, webUrl);
        }
    }

    private int unread(User u) {
        int n = 0;
        for (Msg m : u.msgs) {
            n += m.read ? 0 : 1;
        }
        return n;
    }

    private JSONObject personalJobs(User u, Map<String, String> p) throws JSONException {
        if (u == null) {
            return error(ERR_NOT_LOGGED_IN, "请先登录");
        }
        List<Job> mine = new ArrayList<Job>();
        int todo = 0;
        for (Job j : jobs.values()) {
            if (j.level == 0 && u.uid.equals(j.ownerUid)) {
                mine.add(j);
                todo += (j.status == 2 || j.status == 3 || j.status == 8) ? 1 : 0;
            }
        }
        Collections.sort(mine, (a, b) -> Long.compare(b.claimedAt, a.claimedAt));
        int rank = 1;
        for (User o : usersByBduss.values()) {
            rank += o.integral > u.integral ? 1 : 0;
        }
        String rankName = "";
        for (int i = 0; i < ranks.length(); i++) {
            if (u.integral >= ranks.getJSONObject(i).getInt("min")) {
                rankName = ranks.getJSONObject(i).getString("name");
            }
        }
        int size = 10, page = intParam(p, "page", 0);
        JSONArray list = new JSONArray();
        for (int i = page * size; i < mine.size() && i < (page + 1) * size; i++) {
            Job j = mine.get(i);
            list.put(new JSONObject().put("id", j.id).put("job_level", j.level).put("name", j.name)
                    .put("max_num", j.maxNum).put("min_num", j.minNum).put("reward_integer", j.reward)
                    .put("status", j.status).put("job_type", j.type));
        }
        JSONObject userInfo = new JSONObject().put("unReadMsgNum", unread(u)).put("integral", u.integral)
                .put("rank", rank).put("rankname", rankName).put("job_todo", todo).put("pai_uid", u.uid)
                .put("name", u.name);
        JSONObject jobcount = new JSONObject().put("totalcount", mine.size())
                .put("totalpage", (mine.size() + size - 1) / size).put("nowpage", page);
        return ok(new JSONObject().put("userInfo", userInfo)
                .put("job", new JSONObject().put("jobcount", jobcount).put("joblist", list)));
    }

    private List<Job> worksOf(String uid) {
        List<Job> list = new ArrayList<Job>();
        for (Job j : jobs.values()) {
            if (uid.equals(j.ownerUid) && !j.pics.isEmpty()) {
                list.add(j);
            }
        }
        Collections.sort(list, (a, b) -> Long.compare(b.claimedAt, a.claimedAt));
        return list;
    }

    private JSONObject userJobs(Map<String, String> p) throws JSONException {
        String uid = p.get("pai_uid");
        User owner = uid == null ? null : userByUid(uid);
        if (owner == null) {
            return error(ERR_NO_JOB, "用户不存在");
        }
        List<Job> works = worksOf(uid);
        int size = intParam(p, "size", 10), page = intParam(p, "page", 0);
        int picNum = 0, clicks = 0;
        JSONArray list = new JSONArray();
        for (int i = 0; i < works.size(); i++) {
            Job j = works.get(i);
            picNum += j.pics.size();
            clicks += j.clicks;
            if (i >= page * size && i < (page + 1) * size) {
                list.put(new JSONObject().put("job_id", j.id).put("name", j.name)
                        .put("cover", imageUrl(j.pics.get(0).panoid)).put("job_pic_clicks", j.clicks)
                        .put("job_pic_num", j.pics.size()).put("like_num", j.likes.size())
                        .put("user_name", owner.name).put("headimg", headUrl(uid)));
            }
        }
        JSONObject info = new JSONObject().put("name", owner.name).put("headimg", headUrl(uid))
                .put("total_pic_num", picNum).put("total_pic_clicks", clicks);
        return ok(new JSONObject().put("total_num", works.size()).put("list", list).put("user_info", info));
    }

    private JSONObject pics(String jobId, String uid) throws JSONException {
        Job j = jobs.get(jobId);
        if (j == null) {
            return error(ERR_NO_JOB, "任务不存在");
        }
        j.clicks++;
        JSONArray result = new JSONArray();
        for (Pic pic : j.pics) {
            if (uid == null || uid.length() == 0 || uid.equals(pic.uid)) {
                result.put(picJson(pic));
            }
        }
        return new JSONObject().put("errno", 0).put("result", result);
    }

    private JSONObject jobInfo(String jobId) throws JSONException {
        Job j = jobs.get(jobId);
        if (j == null) {
            return error(ERR_NO_JOB, "任务不存在");
        }
        User owner = j.ownerUid == null ? null : userByUid(j.ownerUid);
        return ok(new JSONObject().put("job_id", j.id).put("job_name", j.name).put("status", j.status)
                .put("like_num", j.likes.size()).put("user_name", owner == null ? "" : owner.name)
                .put("headimg", owner == null ? "" : headUrl(owner.uid))
                .put("loc", new JSONArray().put(j.lng).put(j.lat)));
    }

    private JSONObject isLike(User u, String jobId) throws JSONException {
        Job j = jobs.get(jobId);
        if (j == null) {
            return error(ERR_NO_JOB, "任务不存在");
        }
        return ok(new JSONObject().put("exists", u != null && j.likes.contains(u.uid)).put("like_num", j.likes.size()));
    }

    /** Likes or, when already liked, unlikes; inc is the change of the count. */
    private JSONObject sendLike(User u, String jobId) throws JSONException {
        if (u == null) {
            return error(ERR_NOT_LOGGED_IN, "请先登录");
        }
        Job j = jobs.get(jobId);
        if (j == null) {
            return error(ERR_NO_JOB, "任务不存在");
        }
        int inc = j.likes.remove(u.uid) ? -1 : 1;
        if (inc > 0) {
            j.likes.add(u.uid);
        }
        return ok(new JSONObject().put("result", new JSONObject().put("inc", inc).put("like_num", j.likes.size())));
    }

    private JSONObject share(String jobId) throws JSONException {
        Job j = jobs.get(jobId);
        if (j == null) {
            return error(ERR_NO_JOB, "任务不存在");
        }
        j.shares++;
        return ok(new JSONObject().put("share_num", j.shares));
    }

    /** Passed works, most liked first. */
    private JSONObject featured(Map<String, String> p) throws JSONException {
        List<Job> list = new ArrayList<Job>();
        for (Job j : jobs.values()) {
            if (j.status == 10 && !j.pics.isEmpty()) {
                list.add(j);
            }
        }
        Collections.sort(list, (a, b) -> a.likes.size() != b.likes.size()
                ? b.likes.size() - a.likes.size() : b.clicks - a.clicks);
        int size = intParam(p, "size", 10), page = intParam(p, "page", 0);
        JSONArray out = new JSONArray();
        for (int i = page * size; i < list.size() && i < (page + 1) * size; i++) {
            Job j = list.get(i);
            out.put(new JSONObject().put("job_id", j.id).put("name", j.name).put("pai_uid", j.ownerUid)
                    .put("na_thumb_url", imageUrl(j.pics.get(0).panoid)).put("totalnum", j.pics.size()));
        }
        return ok(new JSONObject().put("total_num", list.size()).put("jobList", out));
    }

    private JSONObject messages(User u, Map<String, String> p) throws JSONException {
        if (u == null) {
            return error(ERR_NOT_LOGGED_IN, "请先登录");
        }
        int size = intParam(p, "size", 50), page = intParam(p, "page", 0);
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        JSONArray list = new JSONArray();
        for (int i = page * size; i < u.msgs.size() && i < (page + 1) * size; i++) {
            Msg m = u.msgs.get(i);
            list.put(new JSONObject().put("msg_id", String.valueOf(m.id)).put("type", m.type)
                    .put("title", m.title).put("content", m.content).put("job_id", m.jobId == null ? "" : m.jobId)
                    .put("url", m.webUrl == null ? "" : m.webUrl).put("time", m.time)
                    .put("date", day.format(new Date(m.time * 1000))).put("is_read", m.read ? 1 : 0));
            m.read = true;
        }
        return ok(new JSONObject().put("total", u.msgs.size()).put("list", list));
    }

    /** Binding or unbinding the push channel needs a signed-in user; no push is sent from here. */
    private JSONObject bindChannel(User u) throws JSONException {
        if (u == null) {
            return error(ERR_NOT_LOGGED_IN, "请先登录");
        }
        return ok(null);
    }

    /** Nearest places to "lat,lng", in the geocoder's form: result.pois[]{name, addr, point{x,y}}. */
    public synchronized JSONObject geocode(String location) throws JSONException {
        String[] ll = String.valueOf(location).split(",");
        if (ll.length != 2) {
            return new JSONObject().put("status", 1).put("message", "bad location");
        }
        final double lat = Double.parseDouble(ll[0]), lng = Double.parseDouble(ll[1]);
        List<JSONObject> sorted = new ArrayList<JSONObject>(pois);
        Collections.sort(sorted, (a, b) -> Double.compare(distance(lng, lat, a.optDouble("x"), a.optDouble("y")),
                distance(lng, lat, b.optDouble("x"), b.optDouble("y"))));
        JSONArray out = new JSONArray();
        for (int i = 0; i < sorted.size() && i < 5; i++) {
            JSONObject o = sorted.get(i);
            out.put(new JSONObject().put("name", o.getString("name")).put("addr", o.getString("addr"))
                    .put("point", new JSONObject().put("x", o.getDouble("x")).put("y", o.getDouble("y")))
                    .put("distance", (int) distance(lng, lat, o.getDouble("x"), o.getDouble("y"))));
        }
        return new JSONObject().put("status", 0).put("result", new JSONObject().put("pois", out));
    }

    /** Job state as tests read it. */
    public synchronized int jobStatus(String jobId) {
        Job j = jobs.get(jobId);
        return j == null ? -1 : j.status;
    }

    static String md5(byte[] data) {
        try {
            byte[] d = java.security.MessageDigest.getInstance("MD5").digest(data);
            StringBuilder sb = new StringBuilder();
            for (byte b : d) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
