/*
 * Wraps every call the app makes to its quiz backend in a static method. Each one builds a list of
 * form fields, always appends hash_app, posts it through Set, and turns the JSON reply into maps
 * keyed with the app's own English names. Set does the HTTP work: it rewrites the host through
 * serverUrl and maps connection failures to the text TIMEOUT, which most callers then fail to
 * parse as JSON. Almost every reply carries an android flag; when it is "0" the method calls
 * logout, which wipes the app's preferences and reopens Start, so the Context passed in must be an
 * Activity. Every call blocks until the server answers or times out, so callers keep them off the
 * UI thread.
 */
package com.jalsarex.app.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.jalsarex.app.Start;

import io.paperdb.Paper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is a catch all library for all the requests that the module
 * will need during its usage. It's made mostly of static methods, one for each
 * request.
 *
 */
public class HttpRequest {

    /**
     * Computed once, when the class loads, from Utility.getMD5 on a fixed string. Every request
     * built here except checkGameStatus appends it as the hash_app form field, so changing it
     * changes what every endpoint receives.
     */
    static final String hash_code = Utility.getMD5("YOUR_APP_SECRET");

    /**
     * This request asks for the list of the users contacts
     *
     * @param user_id
     * @param fb_ids
     * @param context
     * @return
     */
    public static ArrayList<Map<String, String>> GetContacts(String user_id, String fb_ids, Context context) {
        // The caller's id and the FBFriendsIds string are sent exactly as given; this method does
        // no formatting or checking of the ids.
        List<NameValuePair> nvp = new ArrayList<NameValuePair>(2);
        nvp.add(new BasicNameValuePair("Utente", user_id));
        nvp.add(new BasicNameValuePair("FBFriendsIds", fb_ids));
        nvp.add(new BasicNameValuePair("hash_app",hash_code));

        // Created before the request so that a parse failure halfway through still returns
        // whatever rows were already added, never null; a logout reply leaves it empty.
        ArrayList<Map<String, String>> contacts = new ArrayList<Map<String, String>>();

        try {
            // When Set fails it returns TIMEOUT or an exception's text. The JSONObject constructor
            // rejects either, so control goes to the catch and the empty list is returned.
            String response = Set("http://win.quiz-backend.example/hsg/contacts.asp", nvp);
            JSONObject jsobj = new JSONObject(response);
            // The android flag is checked before data is touched; "0" logs out and the method
            // returns the still-empty list.
            if (jsobj.getString("android").equals("0")) {
                logout(context);
            } else {
                // data is read by fixed position: element 0 holds the preferiti section, 1 the
                // amicifb section and 2 the amiciscuola section. A reply with fewer than three
                // elements throws at the first missing index, and the rows gathered up to then are
                // returned.
                JSONArray jsarr = jsobj.getJSONArray("data");

                String favCode = jsarr.getJSONObject(0).getString("code");
                // Each section is read only when its own code matches (1010 here, 1020 and 1030
                // below). Any other code skips just that section, and the next section is still
                // read.
                if (favCode.equals("1010")) {
                    JSONArray favArray = jsarr.getJSONObject(0).getJSONArray("preferiti");
                    for (int i = 0; i < favArray.length(); i++) {
                        JSONObject temp_obj = favArray.getJSONObject(i);
                        Map<String, String> temp_map = new HashMap<String, String>();
                        // All three sections build maps with the same six keys and append them to
                        // one flat list. A caller therefore cannot tell from a row which section
                        // it came from, and a person listed in two sections appears twice.
                        temp_map.put("you", temp_obj.getString("hsg"));
                        temp_map.put("you_username", temp_obj.getString("Username"));
                        temp_map.put("you_fb", temp_obj.getString("Fb"));
                        temp_map.put("you_sex", temp_obj.getString("Sesso"));
                        temp_map.put("you_name", temp_obj.getString("Nome"));
                        temp_map.put("school", temp_obj.getString("Scuola"));

                        contacts.add(temp_map);
                    }
                }

                // Reached even when the first section was skipped, so a reply whose first code is
                // not 1010 still yields the other two sections.
                String fbCode = jsarr.getJSONObject(1).getString("code");
                if (fbCode.equals("1020")) {
                    JSONArray fbArray = jsarr.getJSONObject(1).getJSONArray("amicifb");
                    for (int i = 0; i < fbArray.length(); i++) {
                        JSONObject temp_obj = fbArray.getJSONObject(i);
                        Map<String, String> temp_map = new HashMap<String, String>();
                        temp_map.put("you", temp_obj.getString("hsg"));
                        temp_map.put("you_username", temp_obj.getString("Username"));
                        temp_map.put("you_fb", temp_obj.getString("Fb"));
                        temp_map.put("you_sex", temp_obj.getString("Sesso"));
                        temp_map.put("you_name", temp_obj.getString("Nome"));
                        temp_map.put("school", temp_obj.getString("Scuola"));

                        contacts.add(temp_map);
                    }
                }

                // This section is appended last, so its rows follow the first two sections in the
                // order the server sent them. Example: 2 favourites, 3 Facebook friends and 1
                // schoolmate give a list of 6 maps, with the schoolmate at index 5.
                String schoolCode = jsarr.getJSONObject(2).getString("code");
                if (schoolCode.equals("1030")) {
                    JSONArray schoolArray = jsarr.getJSONObject(2).getJSONArray("amiciscuola");
                    for (int i = 0; i < schoolArray.length(); i++) {
                        JSONObject temp_obj = schoolArray.getJSONObject(i);
                        Map<String, String> temp_map = new HashMap<String, String>();
                        temp_map.put("you", temp_obj.getString("hsg"));
                        temp_map.put("you_username", temp_obj.getString("Username"));
                        temp_map.put("you_fb", temp_obj.getString("Fb"));
                        temp_map.put("you_sex", temp_obj.getString("Sesso"));
                        temp_map.put("you_name", temp_obj.getString("Nome"));
                        temp_map.put("school", temp_obj.getString("Scuola"));

                        contacts.add(temp_map);
                    }
                }
            }
        } catch (JSONException e) {
            // Parse errors are only printed. The caller gets the partial list and has no signal
            // that the reply was incomplete.
            e.printStackTrace();
        }

        return contacts;
    }

    /**
     * Associates the High School Game account with a Facebook id.
     *
     * @param password
     * @param email
     * @param fb_email
     * @param fb_id
     * @param context
     * @return
     */
    public static String FBAssociation(String password, String email, String fb_email, String fb_id, Context context) {
        // Uses app_action get on the setfbid3 endpoint. SetFBEmail calls the same endpoint with
        // setmail and FBNewRegister with set, so the action field alone tells the server which
        // operation is meant.
        List<NameValuePair> nvp = new ArrayList<NameValuePair>(3);
        nvp.add(new BasicNameValuePair("app_action", "get"));
        nvp.add(new BasicNameValuePair("password", password));
        nvp.add(new BasicNameValuePair("FBid", fb_id));
        nvp.add(new BasicNameValuePair("FBemail", fb_email));
        nvp.add(new BasicNameValuePair("email", email));
        nvp.add(new BasicNameValuePair("hash_app",hash_code));

        Log.d("IDFB",fb_id);

        String code;
        try {
            // The reply is parsed inline, so a TIMEOUT or exception text from Set surfaces as a
            // JSONException and the method returns EXCEPTION.
            JSONObject jsonobj = new JSONObject(Set("http://win.quiz-backend.example/hsg/setfbid3.asp", nvp));
            // A reply flagged android "0" triggers logout and returns EXCEPTION, the same string
            // as a parse failure, so the return value does not tell the two cases apart.
            if (jsonobj.getString("android").equals("0"))
            {
                logout(context);
                return "EXCEPTION";
            }
            else
            {

                // Otherwise the server's code is passed back unchanged; interpreting it is left to
                // the caller.
                code = jsonobj.getString("code");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            code = "EXCEPTION";
        }
        return code;
    }

    /**
     * Sets the Facebook email associated with the account.
     *
     * @param email
     * @param fb_email
     * @param fb_id
     * @param context
     * @return
     */
    public static String SetFBEmail(String email, String fb_email, String fb_id, Context context) {
        List<NameValuePair> nvp = new ArrayList<NameValuePair>(3);

        // Differs from FBAssociation only in the action value setmail and in having no password
        // field. The email, FBemail and FBid fields are sent the same way.
        nvp.add(new BasicNameValuePair("app_action", "setmail"));
        nvp.add(new BasicNameValuePair("FBid", fb_id));
        nvp.add(new BasicNameValuePair("FBemail", fb_email));
        nvp.add(new BasicNameValuePair("email", email));
        nvp.add(new BasicNameValuePair("hash_app",hash_code));

        String code;
        try {
            // As in the other methods that return a code, both a parse failure and a logout end in
            // EXCEPTION.
            JSONObject jsonobj = new JSONObject(Set("http://win.quiz-backend.example/hsg/setfbid3.asp", nvp));
            if (jsonobj.getString("android").equals("0"))
            {
                logout(context);
                return "EXCEPTION";
            }
            else
            {

                code = jsonobj.getString("code");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            code = "EXCEPTION";
        }
        return code;
    }

    /**
     * Delete a chat between two users
     *
     * @param user_id
     * @param target_id
     * @param context
     * @return
     */
    public static String ChatDel(String user_id, String target_id, Context context)
    {
        // The chat is identified by the pair Io and Tu. Without an Idmsg field the del_chat
        // endpoint receives only the pair, whereas ChatDelMess posts to the same URL with Idmsg
        // added.
        List<NameValuePair> nvp = new ArrayList<NameValuePair>(3);

        nvp.add(new BasicNameValuePair("Io",user_id));
        nvp.add(new BasicNameValuePair("Tu",target_id));
        nvp.add(new BasicNameValuePair("hash_app",hash_code));

        String code;
        try {
            // EXCEPTION stands for both an unparsable reply and a logout; any other value is the
            // server's own code.
            JSONObject jsonobj = new JSONObject(Set("http://win.quiz-backend.example/hsg/del_chat.asp", nvp));
            if (jsonobj.getString("android").equals("0"))
            {
                logout(context);
                return "EXCEPTION";
            }
            else
            {
                code = jsonobj.getString("code");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            code = "EXCEPTION";
        }
        return code;
    }

    /**
     * Delete only one particular message
     *
     * @param user_id
     * @param target_id
     * @param id_msg
     * @param context
     */
    public static String ChatDelMess(String user_id, String target_id, String id_msg, Context context)
    {
        List<NameValuePair> nvp = new ArrayList<NameValuePair>(3);

        nvp.add(new BasicNameValuePair("Io",user_id));
        nvp.add(new BasicNameValuePair("Tu",target_id));
        // This is the only field that sets this request apart from ChatDel; the endpoint and the
        // other fields are the same.
        nvp.add(new BasicNameValuePair("Idmsg",id_msg));
        nvp.add(new BasicNameValuePair("hash_app",hash_code));

        String code;
        try {
            JSONObject jsonobj = new JSONObject(Set("http://win.quiz-backend.example/hsg/del_chat.asp", nvp));
            if (jsonobj.getString("android").equals("0"))
            {
                logout(context);
                return "EXCEPTION";
            }
            else
            {
                code = jsonobj.getString("code");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            code = "EXCEPTION";
        }
        return code;
    }

    /**
     * Set the tutorial done
     *
     * @param user_id
     */
    public static String SetTutorialDone(String user_id, Context context)
    {
        // The Context is taken but never used. This method does not read the android flag, so a
        // reply with android "0" just returns its code and no logout happens.
        List<NameValuePair> nvp = new ArrayList<NameValuePair>(3);

        nvp.add(new BasicNameValuePair("Utente",user_id));
        nvp.add(new BasicNameValuePair("hash_app",hash_code));

        String code;
        try {
            JSONObject jsonobj = new JSONObject(Set("http://win.quiz-backend.example/hsg/howto.asp", nvp));
            // A reply without a code key, including the TIMEOUT text, ends in EXCEPTION.
            code = jsonobj.getString("code");
        } catch (JSONException e) {
            e.printStackTrace();
            code = "EXCEPTION";
        }
        return code;
    }

    /**
     * Sends a message to a certain chat
     *
     * @param user_id
     * @param target_id
     * @param text
     * @param context
     * @return
     */
    public static String ChatSendMess(String user_id, String target_id, String text, Context context)
    {
        List<NameValuePair> nvp = new ArrayList<NameValuePair>(3);

        nvp.add(new BasicNameValuePair("Io",user_id));
        nvp.add(new BasicNameValuePair("Tu",target_id));
        // Testo carries the message text as given. UrlEncodedFormEntity in Set form-encodes it, so
        // spaces and symbols need no escaping here.
        nvp.add(new BasicNameValuePair("Testo",text));
        nvp.add(new BasicNameValuePair("hash_app",hash_code));

        String code;
        try {
            // The outcome rules match ChatDel: EXCEPTION on a parse failure or a logout, otherwise
            // the server code.
            JSONObject jsonobj = new JSONObject(Set("http://win.quiz-backend.example/hsg/send_chat.asp", nvp));
            if (jsonobj.getString("android").equals("0"))
            {
                logout(context);
                return "EXCEPTION";
            }
            else
            {
                code = jsonobj.getString("code");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            code = "EXCEPTION";
        }
        return code;
    }

    /**
     * Fetches the users chats
     *
     * @param uid
     * @param context
     */
    public static ArrayList<ArrayList<Map<String, String>>> GetChats(String uid, Context context)
    {
        List<NameValuePair> nvp = new ArrayList<NameValuePair>(2);
        nvp.add(new BasicNameValuePair("Io", uid));
        nvp.add(new BasicNameValuePair("hash_app",hash_code));

        // Left unassigned until the reply parses, so a parse failure has nothing to return but
        // null. GetContacts, by contrast, keeps a partial list.
        ArrayList<ArrayList<Map<String, String>>> list;

        // Unlike GetContacts, the request is sent before the try. Its failures still surface
        // inside the try, when the TIMEOUT or error text fails to parse.
        String response = Set("http://win.quiz-backend.example/hsg/chat.asp", nvp);
        Log.v("CHAT",response);
        try {

            JSONObject jsobj = new JSONObject(response);
            // The top-level code is read before the android flag. A reply that lacks code
            // therefore throws and returns null, even when it carries android "0".
            String code = jsobj.getString("code");

            list = new ArrayList<ArrayList<Map<String, String>>>();
            // After a logout the new, empty outer list is returned.
            if (jsobj.getString("android").equals("0"))
            {
                logout(context);
            }
            else
            {
                // Only code 1000 produces chats; any other code returns the empty outer list.
                if (code.equals("1000"))
                {
                    JSONArray jsarr = jsobj.getJSONArray("data");
                    for(int i = 0; i < jsarr.length(); i++)
                    {
                        // Each chat becomes its own inner list. Element 0 is a header describing
                        // both users and the chat, and any later elements are its messages in
                        // server order.
                        ArrayList<Map<String, String>> temp_chat = new ArrayList<Map<String, String>>();

                        JSONObject temp_obj = jsarr.getJSONObject(i);
                        String text_code = temp_obj.getString("code");
                        Map<String, String> temp_map = new HashMap<String, String>();

                        temp_map.put("id_chat",temp_obj.getString("idchat"));

                        temp_map.put("me",temp_obj.getString("io"));
                        temp_map.put("me_username", temp_obj.getString("usernameio"));
                        temp_map.put("me_name", temp_obj.getString("nomeio"));
                        temp_map.put("me_sex", temp_obj.getString("sessoio"));
                        temp_map.put("me_fb",temp_obj.getString("fbio"));

                        temp_map.put("you", temp_obj.getString("tu"));
                        temp_map.put("you_username",temp_obj.getString("usernametu"));
                        temp_map.put("you_name", temp_obj.getString("nometu"));
                        temp_map.put("you_sex", temp_obj.getString("sessotu"));
                        temp_map.put("you_fb", temp_obj.getString("fbtu"));

                        temp_map.put("school",temp_obj.getString("scuola"));
                        temp_map.put("you_fb", temp_obj.getString("fbtu"));

                        // The chat's own code is copied into the header, so a caller can see
                        // whether message rows follow without counting the inner list.
                        temp_map.put("code",text_code);

                        temp_chat.add(temp_map);

                        // Messages are read only when the chat code is 1010. For any other code
                        // the inner list holds just the header and has size 1.
                        if (text_code.equals("1010"))
                        {
                            JSONArray texts = temp_obj.getJSONArray("messaggi");
                            for (int j = 0; j < texts.length(); j++)
                            {
                                JSONObject text_obj = texts.getJSONObject(j);
                                Map <String,String> text_map = new HashMap<String,String>();

                                // Message maps use a different key set from the header (who, seen,
                                // text, date). Index 0 is always the header and everything after
                                // it is a message.
                                text_map.put("who",text_obj.getString("chi"));
                                text_map.put("seen",text_obj.getString("visto"));
                                text_map.put("text",text_obj.getString("testo"));
                                text_map.put("date",text_obj.getString("data"));

                                temp_chat.add(text_map);
                            }
                        }
                        // Worked example: two chats, the first with code 1010 and three messages
                        // and the second with another code, yield [[header, m1, m2, m3],
                        // [header]].
                        list.add(temp_chat);
                    }
                }
                Log.d("CHAT_LOG",list.toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // Null here means the reply could not be read at all; an empty list means a logout or
            // no chats.
            return null;
        }
        return list;
    }

    /**
     * Suggests a school.
     *
     * @param school_name
     * @param c_id
     * @param user_id
     * @param context
     */
    public static String SuggestSchool(String school_name, String c_id, String user_id, Context context)
    {
        // Comune carries the c_id argument and Testo the free-text school name.
        List<NameValuePair> nvp = new ArrayList<NameValuePair>(3);

        nvp.add(new BasicNameValuePair("Comune",c_id));
        nvp.add(new BasicNameValuePair("Testo",school_name));
        nvp.add(new BasicNameValuePair("Utente",user_id));
        nvp.add(new BasicNameValuePair("hash_app",hash_code));

        String response = Set("http://win.quiz-backend.example/hsg/send_sugg.asp", nvp);


        String code;
        try
        {
            JSONObject jsobj = new JSONObject(response);
            if (jsobj.getString("android").equals("0"))
            {
                logout(context);
                // After a logout this returns the string Exception, not EXCEPTION as in the
                // methods above, and a parse failure returns null, so a caller has to handle three
                // kinds of result.
                code = "Exception";
            }
            else
            {
                code = jsobj.getString("code");
            }

        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return code;
    }

    /**
     * Posts the match and user ids to the abandon endpoint. It returns the server code, Exception
     * after a logout, or null when the reply cannot be parsed, the same three outcomes as
     * SuggestSchool.
     */
    public static String AbandonMatch(String m_id, String u_id, Context context)
    {
        List<NameValuePair> nvp = new ArrayList<NameValuePair>(3);


        nvp.add(new BasicNameValuePair("Id_match",m_id));
        nvp.add(new BasicNameValuePair("Utente",u_id));
        nvp.add(new BasicNameValuePair("hash_app",hash_code));

        String response = Set("http://win.quiz-backend.example/hsg/abandon.asp",nvp);

        String code;
        try
        {
            JSONObject jsobj = new JSONObject(response);
            if (jsobj.getString("android").equals("0"))
            {
                logout(context);
                code = "Exception";
            }
            else
            {
                code = jsobj.getString("code");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return code;
    }

    /**
     *
     * @param uid
     * @param text
     * @param school
     * @param common
     * @param province
     * @param context
     * @return
     */
    public static ArrayList<Map<String, String>> Search(String uid, String text, String school, String common, String province, Context context)
    {
        // Every filter is posted even when empty; the server receives Cerca, Scuola, Comune and
        // Provincia together.
        List<NameValuePair> nvp = new ArrayList<NameValuePair>(3);

        nvp.add(new BasicNameValuePair("Utente",uid));
        nvp.add(new BasicNameValuePair("Cerca",text));
        nvp.add(new BasicNameValuePair("Scuola",school));
        nvp.add(new BasicNameValuePair("Comune",common));
        nvp.add(new BasicNameValuePair("Provincia",province));
        nvp.add(new BasicNameValuePair("hash_app",hash_code));

        String response = Set("http://win.quiz-backend.example/hsg/search.asp",nvp);

        // Created before the request, so a logout or a non-1000 code returns an empty list; only a
        // parse failure returns null.
        ArrayList<Map<String, String>> data = new ArrayList<Map<String, String>>();
        try
        {
            JSONObject jsobj = new JSONObject(response);

            if(jsobj.getString("android").equals("0"))
            {
                logout(context);
            }
            else
            {
                String code = jsobj.getString("code");
                if (code.equals("1000"))
                {
                    JSONArray jsarr = jsobj.getJSONArray("data");
                    for (int i = 0; i < jsarr.length(); i++)
                    {
                        JSONObject temp_obj = jsarr.getJSONObject(i);
                        Map<String, String> temp_map = new HashMap<String, String>();

                        // Rows are renamed to id_user, username, fb_id, name, sex and hsg. This
                        // key set differs from the GetContacts rows, which use you_ prefixes.
                        temp_map.put("id_user",temp_obj.getString("utente"));
                        temp_map.put("username",temp_obj.getString("username"));
                        temp_map.put("fb_id",temp_obj.getString("id"));
                        temp_map.put("name",temp_obj.getString("Nome"));
                        temp_map.put("sex",temp_obj.getString("Sesso"));
                        temp_map.put("hsg",temp_obj.getString("hsg"));

                        data.add(temp_map);
                    }
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return data;
    }


    /**
     * Returns one flat map of statistics. It is empty after a logout, holds only code when the
     * code is not 1000, holds code plus seventeen values on 1000, and is null when the reply
     * cannot be parsed.
     */
    public static Map<String, String> GetStats(String uid, Context context)
    {
        List<NameValuePair> nvp = new ArrayList<NameValuePair>(2);

        nvp.add(new BasicNameValuePair("Utente",uid));
        nvp.add(new BasicNameValuePair("hash_app",hash_code));

        String response = Set("http://win.quiz-backend.example/hsg/statsview.asp",nvp);

        Map<String, String> map;
        try
        {
            JSONObject jsobj = new JSONObject(response);
            map = new HashMap<String, String>();
            Log.e("*****",map.toString());
            if (jsobj.getString("android").equals("0"))
            {
                logout(context);
            }
            else
            {
                // code is stored before it is tested, so a caller can read it even when the other
                // keys are absent.
                map.put("code", jsobj.getString("code"));
                Log.e("*****",jsobj.getString("code"));
                if (jsobj.getString("code").equals("1000"))
                {
                    // Every value stays the string the server sent; numeric entries such as played
                    // or score must be parsed by the caller.
                    map.put("id_user",jsobj.getString("hsg"));
                    map.put("username",jsobj.getString("username"));
                    map.put("id_fb",jsobj.getString("fb"));
                    map.put("sex",jsobj.getString("sesso"));
                    map.put("played",jsobj.getString("giocate"));
                    map.put("won",jsobj.getString("vinte"));
                    map.put("equalized",jsobj.getString("pareggiate"));
                    map.put("lost",jsobj.getString("perse"));
                    map.put("score",jsobj.getString("score"));
                    map.put("score_max",jsobj.getString("score_max"));
                    map.put("score_med",jsobj.getString("score_med"));
                    map.put("score_min",jsobj.getString("score_min"));
                    map.put("exact",jsobj.getString("esatte"));
                    map.put("wrong",jsobj.getString("sbagliate"));
                    map.put("rank1",jsobj.getString("rank1"));
                    map.put("rank2",jsobj.getString("rank2"));
                    map.put("rank3",jsobj.getString("rank3"));

                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return map;
    }


    /**
     * It lists the school, given the parameter. It can retrieve regions, provinces, common and schools.
     *
     * @param user_id
     * @param regione
     * @param provincia
     * @param comune
     * @param context
     * @return
     */
    public static ArrayList<Map<String, String>> GetSchools(String user_id, String regione, String provincia, String comune, Context context)
    {
        // The request carries only the filters that are non-empty. A null filter argument throws
        // NullPointerException at isEmpty before anything is sent.
        List<NameValuePair> nvp = new ArrayList<NameValuePair>();
        nvp.add(new BasicNameValuePair("Utente",user_id));

        if (!regione.isEmpty())
            nvp.add(new BasicNameValuePair(regione.equals("1") ? "Regioni" : "Regione",regione));
        if (!provincia.isEmpty())
            nvp.add(new BasicNameValuePair("Provincia",provincia));
        if (!comune.isEmpty())
            nvp.add(new BasicNameValuePair("Comune",comune));

        nvp.add(new BasicNameValuePair("hash_app",hash_code));

        String response = Set("http://win.quiz-backend.example/hsg/schools.asp",nvp);
        Log.d("YOLO SWAGGY TY",response);

        try
        {
            JSONObject jsobj = new JSONObject(response);

            if (jsobj.getString("android").equals("0"))
            {
                logout(context);
                // A logout returns an empty list, which a caller can tell apart from the null
                // returned when nothing in the reply matched.
                return new ArrayList<Map<String, String>>();
            }
            else
            {
                JSONArray jsarr = jsobj.getJSONArray("data");

                // data is scanned in order, and the method returns from the first element whose
                // code fits the filters that were sent; later elements are never read.
                for (int i = 0; i < jsarr.length(); i++)
                {
                    JSONObject sub_item = jsarr.getJSONObject(i);
                    String code = sub_item.getString("code");
                    ArrayList<Map<String, String>> list;

                    // Regions (1050) and provinces (1000) are accepted only when neither provincia
                    // nor comune was sent, so these two branches serve the top-level request.
                    if (code.equals("1050") && provincia.isEmpty() && comune.isEmpty())
                    {
                        JSONArray array = sub_item.getJSONArray("regioni");
                        list = new ArrayList<Map<String, String>>();

                        for (int j = 0; j < array.length(); j++)
                        {
                            JSONObject temp_obj = array.getJSONObject(j);
                            Map<String, String> temp_map = new HashMap<String, String>();

                            temp_map.put("id", temp_obj.getString("Id_regione"));
                            temp_map.put("description", temp_obj.getString("Descrizione"));

                            list.add(temp_map);
                        }

                        return list;
                    }
                    else if (code.equals("1000") && provincia.isEmpty() && comune.isEmpty())
                    {
                        /* RISPOSTA CON PROVINCE */
                        JSONArray array = sub_item.getJSONArray("province");
                        list = new ArrayList<Map<String, String>>();

                        for (int j = 0; j < array.length(); j++)
                        {
                            JSONObject temp_obj = array.getJSONObject(j);
                            Map<String, String> temp_map = new HashMap<String, String>();

                            temp_map.put("id", temp_obj.getString("Id_provincia"));
                            temp_map.put("description", temp_obj.getString("Descrizione"));
                            // Province rows also carry the server's Regione value under region,
                            // beside id and description.
                            temp_map.put("region", temp_obj.getString("Regione"));

                            list.add(temp_map);
                        }

                        return list;
                    }
                    else if (code.equals("1010") && comune.isEmpty())
                    {
                        /* RISPOSTA CON COMUNI */
                        JSONArray array = sub_item.getJSONArray("comuni");
                        // Municipalities (1010) need comune to be empty but accept a provincia
                        // filter. Example: provincia "7" with empty comune can only match here,
                        // because the other three branches all need provincia to be empty.
                        ArrayList<Map<String, String>> comuni = new ArrayList<Map<String, String>>();

                        for (int j = 0; j < array.length(); j++)
                        {
                            JSONObject temp_obj = array.getJSONObject(j);
                            Map<String, String> temp_map = new HashMap<String, String>();

                            temp_map.put("id", temp_obj.getString("Id_comune"));
                            temp_map.put("description", temp_obj.getString("Descrizione"));

                            comuni.add(temp_map);
                        }

                        return comuni;
                    }
                    else if (code.equals("1020") && provincia.isEmpty())
                    {
                        /* RISPOSTA CON SCUOLE */
                        JSONArray array = sub_item.getJSONArray("scuole");
                        // Schools (1020) need provincia to be empty, so they are reached when
                        // comune is sent on its own. Each row adds schooltype to id and
                        // description.
                        ArrayList<Map<String, String>> scuole = new ArrayList<Map<String, String>>();

                        for (int j = 0; j < array.length(); j++)
                        {
                            JSONObject temp_obj = array.getJSONObject(j);
                            Map<String, String> temp_map = new HashMap<String, String>();

                            temp_map.put("id", temp_obj.getString("Id_scuola"));
                            temp_map.put("description", temp_obj.getString("Descrizione"));
                            temp_map.put("schooltype",temp_obj.getString("Tipo_scuola"));

                            scuole.add(temp_map);
                        }

                        return scuole;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Reached when no element of data matched the filters, for example when both provincia and
        // comune were sent, or after a parse failure.
        return null;
    }

    /**
     * Method for setting the school of choice.
     *
     * @param u_id
     * @param name
     * @param sex
     * @param school
     */
    public static String SetSchool(String u_id, String name, String sex, String school, Context context)
    {
        // Posts the school together with name and sex in one request. It returns the server code,
        // or EXCEPTION after a logout or an unreadable reply.
        List<NameValuePair> nvp = new ArrayList<NameValuePair>(3);

        nvp.add(new BasicNameValuePair("Utente",u_id));
        nvp.add(new BasicNameValuePair("Nome",name));
        nvp.add(new BasicNameValuePair("Sesso",sex));
        nvp.add(new BasicNameValuePair("Scuola",school));
        nvp.add(new BasicNameValuePair("hash_app",hash_code));

        String code;
        try {
            JSONObject jsonobj = new JSONObject(Set("http://win.quiz-backend.example/hsg/setschool.asp", nvp));
            if (jsonobj.getString("android").equals("0"))
            {
                logout(context);
                return "EXCEPTION";
            }
            else
            {
                Log.d("SCHOOL_SET",jsonobj.getString("code"));
                code = jsonobj.getString("code");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            code = "EXCEPTION";
        }
        return code;
    }


    /**
     * Returns one inner list per extra. Element 0 holds id, title, description and image; when
     * that extra's subcode is 1000, its contents follow as rows with title, description and link.
     */
    public static ArrayList<ArrayList<Map<String, String>>> GetExtra (Context context)
    {
        List<NameValuePair> nvp = new ArrayList<NameValuePair>(2);
        nvp.add(new BasicNameValuePair("hash_app",hash_code));

        String response = Set("http://win.quiz-backend.example/hsg/extra.asp",nvp);
        ArrayList<ArrayList<Map<String, String>>> list;
        Log.d("EXTRA_RESPONSE",response);
        try
        {
            JSONObject jsobj = new JSONObject(response);
            // data is read before the android flag, so a reply missing data returns null even if
            // it carries android "0".
            JSONArray jsarr = jsobj.getJSONArray("data");
            list = new ArrayList<ArrayList<Map<String, String>>>();

            if (jsobj.getString("android").equals("0")) {
                logout(context);
            } else {
                // An empty data array yields a list holding one empty inner list, not an empty
                // outer list, so a caller's get(0) still succeeds.
                if (jsarr.length() > 0)
                {
                    // With a non-empty data array but a top-level code other than 1000, nothing is
                    // added and the outer list comes back empty.
                    if (jsobj.getString("code").equals("1000")) {
                        for (int i = 0; i < jsarr.length(); i++) {
                            ArrayList<Map<String, String>> extra_list = new ArrayList<Map<String, String>>();

                            JSONObject sub_item = jsarr.getJSONObject(i);
                            String code = sub_item.getString("subcode");
                            Map<String, String> temp_map = new HashMap<String, String>();

                            temp_map.put("id", sub_item.getString("Id_extra"));
                            temp_map.put("title", sub_item.getString("Titolo"));
                            temp_map.put("description", sub_item.getString("Descrizione"));
                            temp_map.put("image", sub_item.getString("Immagine"));
                            extra_list.add(temp_map);

                            if (code.equals("1000")) {
                                JSONArray contents = sub_item.getJSONArray("contenuti");
                                for (int j = 0; j < contents.length(); j++) {
                                    JSONObject temp_obj = contents.getJSONObject(j);
                                    // The temp_map variable is reassigned to a new map for every
                                    // content row, so the header map already added to extra_list
                                    // is left unchanged.
                                    temp_map = new HashMap<String, String>();

                                    temp_map.put("title", temp_obj.getString("Titolo"));
                                    temp_map.put("description", temp_obj.getString("Descrizione"));
                                    temp_map.put("link", temp_obj.getString("Link"));

                                    extra_list.add(temp_map);
                                }
                            }

                            list.add(extra_list);
                        }
                    }
                }
                else
                {
                    ArrayList<Map<String, String>> empty_list = new ArrayList<Map<String, String>>();
                    list.add(empty_list);
                }
                Log.v("LISTEXTRA",list.toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return list;
    }

    /**
     * Posts to rmatch4 and returns a new match in the same shape as GetMatchData and
     * SendChallenge: element 0 describes the match and each later element is one question.
     */
    public static ArrayList<Map<String, String>> RandomOpponent(String uid, Context context) {
        List<NameValuePair> nvp = new ArrayList<NameValuePair>(2);
        nvp.add(new BasicNameValuePair("Utente", uid));

        nvp.add(new BasicNameValuePair("hash_app",hash_code));

        String response = Set("http://win.quiz-backend.example/hsg/rmatch4.asp", nvp);
        Log.v("REPOSNSE",response);
        // A logout leaves this list empty, so a caller reading get(0) must allow for that case.
        ArrayList<Map<String, String>> data = new ArrayList<Map<String, String>>();

        try {
            JSONObject jsobj = new JSONObject(response);

            if (jsobj.getString("android").equals("0")) {
                logout(context);
            } else {
                if (jsobj.getString("code").equals("1000")) {
                    // The header map carries code, so get(0).get("code") is "1000" on success and
                    // the server's other code otherwise.
                    Map<String, String> temp_map = new HashMap<String, String>();
                    temp_map.put("code",jsobj.getString("code"));
                    temp_map.put("id_match",jsobj.getString("idmatch"));
                    temp_map.put("id_cat",jsobj.getString("idcategoria"));
                    temp_map.put("cat_name",jsobj.getString("categoria"));
                    temp_map.put("subcat_id",jsobj.getString("idsottocategoria"));
                    temp_map.put("subcat_name",jsobj.getString("sottocategoria"));
                    temp_map.put("me",jsobj.getString("io"));
                    temp_map.put("me_username",jsobj.getString("usernameio"));
                    temp_map.put("me_fb",jsobj.getString("fbio"));
                    temp_map.put("me_sex",jsobj.getString("sessoio"));
                    temp_map.put("you",jsobj.getString("tu"));
                    temp_map.put("you_username",jsobj.getString("usernametu"));
                    temp_map.put("you_fb",jsobj.getString("fbtu"));
                    temp_map.put("you_sex",jsobj.getString("sessotu"));
                    data.add(temp_map);
                    JSONArray jsarr = jsobj.getJSONArray("data");
                    for (int i = 0; i < jsarr.length(); i++) {
                        JSONObject temp_obj = jsarr.getJSONObject(i);
                        temp_map = new HashMap<String, String>();
                        // Each question row holds five answer texts (answer_1 to answer_5), exact,
                        // tip, two image/time pairs and tip_time, all as the strings the server
                        // sent.
                        temp_map.put("id", temp_obj.getString("Id_domanda"));
                        temp_map.put("question", temp_obj.getString("Domanda"));
                        temp_map.put("difficulty", temp_obj.getString("Difficolta"));
                        temp_map.put("subcategory", temp_obj.getString("Sottocategoria"));
                        temp_map.put("answer_1", temp_obj.getString("Risp1"));
                        temp_map.put("answer_2", temp_obj.getString("Risp2"));
                        temp_map.put("answer_3", temp_obj.getString("Risp3"));
                        temp_map.put("answer_4", temp_obj.getString("Risp4"));
                        temp_map.put("answer_5", temp_obj.getString("Risp5"));
                        temp_map.put("exact", temp_obj.getString("Esatta"));
                        temp_map.put("tip", temp_obj.getString("Commento"));

                        temp_map.put("image1",temp_obj.getString("Immagine1"));
                        temp_map.put("time1",temp_obj.getString("Tempo1"));
                        temp_map.put("image2",temp_obj.getString("Immagine2"));
                        temp_map.put("time2",temp_obj.getString("Tempo2"));
                        temp_map.put("tip_time",temp_obj.getString("Tempocommento"));

                        data.add(temp_map);
                    }
                } else {
                    // Any code other than 1000 produces a one-element list holding only that code.
                    // The result is therefore never empty except after a logout, and it is null
                    // only when parsing failed.
                    Map<String, String> temp_map = new HashMap<String, String>();
                    temp_map.put("code", jsobj.getString("code"));

                    data.add(temp_map);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return data;
    }


    /**
     * Function to end a test.
     *
     * @param m_id
     * @param uid
     * @param answers
     * @param exact
     * @param wrong
     * @param ignored
     * @param time
     * @param context
     * @return
     */
    public static Map<String, String> EndTest(String m_id, String uid, String answers, int exact, int wrong, int ignored, int time, Context context)
    {
        // Sends the answers string, the three counts and the remaining time as decimal text.
        // Example: exact 7, wrong 2, ignored 1 and time 35 post n_esatte=7, n_errate=2,
        // n_ignorate=1 and t_rimasto=35.
        List<NameValuePair> nvp = new ArrayList<NameValuePair>(2);
        nvp.add(new BasicNameValuePair("Utente", uid));
        nvp.add(new BasicNameValuePair("Id_test", m_id));
        nvp.add(new BasicNameValuePair("risposte", answers));
        nvp.add(new BasicNameValuePair("n_esatte", String.valueOf(exact)));
        nvp.add(new BasicNameValuePair("n_errate", String.valueOf(wrong)));
        nvp.add(new BasicNameValuePair("n_ignorate", String.valueOf(ignored)));
        nvp.add(new BasicNameValuePair("t_rimasto", String.valueOf(time)));
        // Dispositivo is always android for submissions from this client.
        nvp.add(new BasicNameValuePair("Dispositivo", "android"));
        nvp.add(new BasicNameValuePair("hash_app",hash_code));
        String response = Set("http://win.quiz-backend.example/hsg/endtest.asp", nvp);
        Log.v("ENDMATCH", response);

        // Only code 1000 fills the map with code, me_score and result. Any other code and a logout
        // both leave it empty; null means the reply could not be parsed.
        Map<String, String> data = new HashMap<String, String>();

        try {
            JSONObject jsobj = new JSONObject(response);
            Log.v("RESPONSE",jsobj.toString());
            if (jsobj.getString("android").equals("0")) {
                logout(context);
            } else {
                if (jsobj.getString("code").equals("1000")) {
                    data.put("code",jsobj.getString("code"));
                    data.put("me_score",jsobj.getString("punteggio"));
                    data.put("result",jsobj.getString("esito"));
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return data;
    }

    /**
     * Function to end a match.
     *
     * @param m_id
     * @param uid
     * @param answers
     * @param exact
     * @param wrong
     * @param ignored
     * @param time
     * @param context
     * @return
     */
    public static Map<String, String> EndMatch(String m_id, String uid, String answers, int exact, int wrong, int ignored, int time, Context context) {
        // Takes the same fields as EndTest, except that the id goes in Id_match and the request
        // goes to endmatch2.
        List<NameValuePair> nvp = new ArrayList<NameValuePair>(2);
        nvp.add(new BasicNameValuePair("Utente", uid));
        nvp.add(new BasicNameValuePair("Id_match", m_id));
        nvp.add(new BasicNameValuePair("risposte", answers));
        nvp.add(new BasicNameValuePair("n_esatte", String.valueOf(exact)));
        nvp.add(new BasicNameValuePair("n_errate", String.valueOf(wrong)));
        nvp.add(new BasicNameValuePair("n_ignorate", String.valueOf(ignored)));
        nvp.add(new BasicNameValuePair("t_rimasto", String.valueOf(time)));
        nvp.add(new BasicNameValuePair("Dispositivo", "android"));
        nvp.add(new BasicNameValuePair("hash_app",hash_code));


        String response = Set("http://win.quiz-backend.example/hsg/endmatch2.asp", nvp);
        Log.v("ENDMATCH", response);

        Map<String, String> data = new HashMap<String, String>();

        try {
            JSONObject jsobj = new JSONObject(response);

            if (jsobj.getString("android").equals("0")) {
                logout(context);
            } else {
                // Code 1010 fills both players' results, the winner and the banner image. Code
                // 1000 fills only code, me_score and banner_img, and any other code leaves the map
                // empty.
                if (jsobj.getString("code").equals("1010")) {
                    data.put("code",jsobj.getString("code"));
                    // Every me_ key has a you_ counterpart with the same meaning for the other
                    // player, for example me_correct and you_correct, or me_time_used and
                    // you_time_used.
                    data.put("me",jsobj.getString("io"));
                    data.put("me_correct",jsobj.getString("Esatte_io"));
                    data.put("me_wrong",jsobj.getString("Errate_io"));
                    data.put("me_ignored",jsobj.getString("Ignorate_io"));
                    data.put("me_time",jsobj.getString("Trimasto_io"));
                    data.put("me_totalscore",jsobj.getString("Score_io"));
                    data.put("me_score",jsobj.getString("Punteggio_io"));
                    data.put("me_time_used",jsobj.getString("Timpiegato_io"));

                    data.put("you",jsobj.getString("tu"));
                    data.put("you_correct",jsobj.getString("Esatte_tu"));
                    data.put("you_wrong",jsobj.getString("Errate_tu"));
                    data.put("you_ignored",jsobj.getString("Ignorate_tu"));
                    data.put("you_time",jsobj.getString("Trimasto_tu"));
                    data.put("you_totalscore",jsobj.getString("Score_tu"));
                    data.put("you_score",jsobj.getString("Punteggio_tu"));
                    data.put("you_time_used",jsobj.getString("Timpiegato_tu"));

                    data.put("whowon",jsobj.getString("chihavinto"));
                    data.put("result",jsobj.getString("esito"));
                    data.put("banner_img",jsobj.getString("bannerimg"));

                } else if (jsobj.getString("code").equals("1000")) {
                    data.put("code", jsobj.getString("code"));
                    data.put("me_score",jsobj.getString("punteggio"));
                    data.put("banner_img",jsobj.getString("bannerimg"));
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return data;
    }



    /**
     * Loads a test from playtest2 in the same list shape as GetMatchData. The header adds
     * id_test_prof and test_name, has no category fields, and has no fb or sex entries for the
     * other player.
     */
    public static ArrayList<Map<String, String>> GetTestData(String uid, String m_id, Context context)
    {
        List<NameValuePair> nvp = new ArrayList<NameValuePair>(2);
        nvp.add(new BasicNameValuePair("Utente", uid));
        nvp.add(new BasicNameValuePair("Id_test", m_id));
        nvp.add(new BasicNameValuePair("hash_app",hash_code));
        String response = Set("http://win.quiz-backend.example/hsg/playtest2.asp", nvp);
        Log.d("TEST_DATA",response);
        ArrayList<Map<String, String>> data = new ArrayList<Map<String, String>>();


        try {

            JSONObject jsobj = new JSONObject(response);

            if (jsobj.getString("android").equals("0"))
            {
                logout(context);
            }
            else
            {
                if (jsobj.getString("code").equals("1000"))
                {
                    Map<String, String> temp_map = new HashMap<String, String>();
                    temp_map.put("code",		jsobj.getString("code"));
                    // The test id is stored under id_match, the same key GetMatchData uses for the
                    // match id.
                    temp_map.put("id_match",	jsobj.getString("idtest"));
                    temp_map.put("id_test_prof",jsobj.getString("idtestdocente"));
                    temp_map.put("test_name",jsobj.getString("nometestdocente"));
                    temp_map.put("me",			jsobj.getString("io"));
                    temp_map.put("me_username",	jsobj.getString("usernameio"));
                    temp_map.put("me_fb",		jsobj.getString("fbio"));
                    temp_map.put("me_sex",		jsobj.getString("sessoio"));
                    temp_map.put("you",		jsobj.getString("tu"));
                    temp_map.put("you_username",jsobj.getString("usernametu"));
                    temp_map.put("banner_id",jsobj.getString("bannerid"));
                    temp_map.put("banner_name",jsobj.getString("bannernome"));
                    temp_map.put("banner_url",jsobj.getString("bannerurl"));
                    temp_map.put("banner_img",jsobj.getString("bannerimg"));
                    data.add(temp_map);


                    // Question rows use exactly the keys of GetMatchData rows, so one reader can
                    // handle both.
                    JSONArray jsarr = jsobj.getJSONArray("data");
                    for(int i=0; i<jsarr.length(); i++)
                    {
                        JSONObject temp_obj = jsarr.getJSONObject(i);
                        temp_map = new HashMap<String, String>();
                        temp_map.put("id",          temp_obj.getString("Id_domanda"));
                        temp_map.put("question",    temp_obj.getString("Domanda"));
                        temp_map.put("difficulty",  temp_obj.getString("Difficolta"));
                        temp_map.put("subcategory", temp_obj.getString("Sottocategoria"));
                        temp_map.put("answer_1",	temp_obj.getString("Risp1"));
                        temp_map.put("answer_2",	temp_obj.getString("Risp2"));
                        temp_map.put("answer_3",	temp_obj.getString("Risp3"));
                        temp_map.put("answer_4",	temp_obj.getString("Risp4"));
                        temp_map.put("answer_5",	temp_obj.getString("Risp5"));
                        temp_map.put("exact",		temp_obj.getString("Esatta"));
                        temp_map.put("tip",			temp_obj.getString("Commento"));
                        temp_map.put("image1",temp_obj.getString("Immagine1"));
                        temp_map.put("time1",temp_obj.getString("Tempo1"));
                        temp_map.put("image2",temp_obj.getString("Immagine2"));
                        temp_map.put("time2",temp_obj.getString("Tempo2"));
                        temp_map.put("tip_time",temp_obj.getString("Tempocommento"));
                        data.add(temp_map);
                    }
                }
                else
                {
                    Map<String, String> temp_map = new HashMap<String, String>();
                    temp_map.put("code", jsobj.getString("code"));

                    data.add(temp_map);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return data;
    }

    /**
     * This request get all the data such as timers, questions and answers.
     *
     * @param uid
     * @param m_id
     * @param context
     * @return
     */
    public static ArrayList<Map<String, String>> GetMatchData(String uid, String m_id, Context context)
    {
        // Fetches match m_id for user uid from play2. The result mirrors RandomOpponent's, but the
        // header also carries banner_id, banner_name, banner_url and banner_img.
        List<NameValuePair> nvp = new ArrayList<NameValuePair>(2);
        nvp.add(new BasicNameValuePair("Utente", uid));
        nvp.add(new BasicNameValuePair("Id_match", m_id));
        nvp.add(new BasicNameValuePair("hash_app",hash_code));
        String response = Set("http://win.quiz-backend.example/hsg/play2.asp", nvp);
        ArrayList<Map<String, String>> data = new ArrayList<Map<String, String>>();


        try {

            JSONObject jsobj = new JSONObject(response);

            if (jsobj.getString("android").equals("0"))
            {
                logout(context);
            }
            else
            {
                // When the reply parses and no logout occurs, element 0 always exists: either the
                // full header on 1000 or a map holding only the code.
                if (jsobj.getString("code").equals("1000"))
                {
                    Map<String, String> temp_map = new HashMap<String, String>();
                    temp_map.put("code",		jsobj.getString("code"));
                    temp_map.put("id_match",	jsobj.getString("idmatch"));
                    temp_map.put("id_cat",		jsobj.getString("idcategoria"));
                    temp_map.put("cat_name",	jsobj.getString("categoria"));
                    temp_map.put("subcat_id",	jsobj.getString("idsottocategoria"));
                    temp_map.put("subcat_name",	jsobj.getString("sottocategoria"));
                    temp_map.put("me",			jsobj.getString("io"));
                    temp_map.put("me_username",	jsobj.getString("usernameio"));
                    temp_map.put("me_fb",		jsobj.getString("fbio"));
                    temp_map.put("me_sex",		jsobj.getString("sessoio"));
                    temp_map.put("you",		jsobj.getString("tu"));
                    temp_map.put("you_username",jsobj.getString("usernametu"));
                    temp_map.put("you_fb",		jsobj.getString("fbtu"));
                    temp_map.put("you_sex",		jsobj.getString("sessotu"));
                    temp_map.put("banner_id",jsobj.getString("bannerid"));
                    temp_map.put("banner_name",jsobj.getString("bannernome"));
                    temp_map.put("banner_url",jsobj.getString("bannerurl"));
                    temp_map.put("banner_img",jsobj.getString("bannerimg"));
                    data.add(temp_map);


                    JSONArray jsarr = jsobj.getJSONArray("data");
                    for(int i=0; i<jsarr.length(); i++)
                    {
                        JSONObject temp_obj = jsarr.getJSONObject(i);
                        temp_map = new HashMap<String, String>();
                        // Questions keep the server's order, so index i of the returned list is
                        // question i-1 of the match. Example: data.get(1) is the first question.
                        temp_map.put("id",          temp_obj.getString("Id_domanda"));
                        temp_map.put("question",    temp_obj.getString("Domanda"));
                        temp_map.put("difficulty",  temp_obj.getString("Difficolta"));
                        temp_map.put("subcategory", temp_obj.getString("Sottocategoria"));
                        temp_map.put("answer_1",	temp_obj.getString("Risp1"));
                        temp_map.put("answer_2",	temp_obj.getString("Risp2"));
                        temp_map.put("answer_3",	temp_obj.getString("Risp3"));
                        temp_map.put("answer_4",	temp_obj.getString("Risp4"));
                        temp_map.put("answer_5",	temp_obj.getString("Risp5"));
                        temp_map.put("exact",		temp_obj.getString("Esatta"));
                        temp_map.put("tip",			temp_obj.getString("Commento"));
                        temp_map.put("image1",temp_obj.getString("Immagine1"));
                        temp_map.put("time1",temp_obj.getString("Tempo1"));
                        temp_map.put("image2",temp_obj.getString("Immagine2"));
                        temp_map.put("time2",temp_obj.getString("Tempo2"));
                        temp_map.put("tip_time",temp_obj.getString("Tempocommento"));
                        data.add(temp_map);
                    }
                }
                else
                {
                    Map<String, String> temp_map = new HashMap<String, String>();
                    temp_map.put("code", jsobj.getString("code"));

                    data.add(temp_map);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return data;
    }


    /**
     * Collects the user's match lists from matches3 into a list of lists, with one inner list per
     * recognised element of data, in the order those elements appear.
     */
    public static ArrayList<ArrayList<Map<String, String>>> GetMatches(String uid, Context context)
    {
        List<NameValuePair> nvp = new ArrayList<NameValuePair>(2);
        nvp.add(new BasicNameValuePair("Utente", uid));
        nvp.add(new BasicNameValuePair("hash_app",hash_code));

        String response = Set("http://win.quiz-backend.example/hsg/matches3.asp", nvp);

        ArrayList<ArrayList<Map<String, String>>> list;
        Log.d("MATCHES_RESPONSE_SET",response);

        // Set's TIMEOUT text is handled here rather than left to fail the parse. The result is
        // [[{timeout=true}]], one inner list with one map, which a caller can test before reading
        // sections.
        if (response.equals("TIMEOUT"))
        {
            list = new ArrayList<ArrayList<Map<String, String>>>();

            ArrayList<Map<String, String>> match_list = new ArrayList<Map<String, String>>();

            Map<String, String> temp_map = new HashMap<String, String>();
            temp_map.put("timeout","true");
            match_list.add(temp_map);
            list.add(match_list);
        }
        else
        {
            try
            {
                JSONObject jsobj = new JSONObject(response);
                // data is read before the android flag, so a reply lacking it returns null even
                // when android is "0".
                JSONArray jsarr = jsobj.getJSONArray("data");

                list = new ArrayList<ArrayList<Map<String, String>>>();

                // After a logout the outer list is returned empty.
                if (jsobj.getString("android").equals("0"))
                {
                    logout(context);
                }
                else
                {
                    if (jsarr.length() > 0)
                    {
                        for (int i = 0; i < jsarr.length(); i++)
                        {
                            JSONObject sub_item = jsarr.getJSONObject(i);
                            // Codes come in pairs. 1010 reads matches, 1040 matchesinattesa, 1050
                            // matchesdagiocare, 1080 testdafare and 1090 testcompletati; 1011,
                            // 1041, 1051, 1081 and 1091 each add an empty inner list instead.
                            String code = sub_item.getString("code");

                            // The five if-chains test distinct codes, so each element adds at most
                            // one inner list. An element with any other code adds nothing, which
                            // shifts the positions of all later sections.
                            if (code.equals("1010"))
                            {
                                JSONArray matches = sub_item.getJSONArray("matches");
                                ArrayList<Map<String, String>> match_list = new ArrayList<Map<String, String>>();

                                for (int j = 0; j < matches.length(); j++)
                                {
                                    JSONObject temp_obj = matches.getJSONObject(j);
                                    Map<String, String> temp_map = new HashMap<String, String>();

                                    // Rows of the 1010 section carry the most fields: result and
                                    // whowon, plus each player's counts, remaining time and time
                                    // used.
                                    temp_map.put("id", temp_obj.getString("idmatch"));
                                    temp_map.put("result", temp_obj.getString("esito"));
                                    temp_map.put("whowon",temp_obj.getString("chihavinto"));

                                    temp_map.put("me",temp_obj.getString("io"));
                                    temp_map.put("me_username", temp_obj.getString("usernameio"));
                                    temp_map.put("me_fb",temp_obj.getString("fbio"));
                                    temp_map.put("me_sex", temp_obj.getString("sessoio"));
                                    temp_map.put("me_name",temp_obj.getString("nomeio"));
                                    temp_map.put("me_exact",temp_obj.getString("esatteio"));
                                    temp_map.put("me_ignored",temp_obj.getString("ignorateio"));
                                    temp_map.put("me_wrong",temp_obj.getString("errateio"));
                                    temp_map.put("me_time",temp_obj.getString("trimastoio"));

                                    temp_map.put("you",temp_obj.getString("tu"));
                                    temp_map.put("you_username",temp_obj.getString("usernametu"));
                                    temp_map.put("you_fb",temp_obj.getString("fbtu"));
                                    temp_map.put("you_sex",temp_obj.getString("sessotu"));
                                    temp_map.put("you_name",temp_obj.getString("nometu"));
                                    temp_map.put("you_exact",temp_obj.getString("esattetu"));
                                    temp_map.put("you_ignored",temp_obj.getString("ignoratetu"));
                                    temp_map.put("you_wrong",temp_obj.getString("erratetu"));
                                    temp_map.put("you_time",temp_obj.getString("trimastotu"));

                                    temp_map.put("id_category",temp_obj.getString("idcategoria"));
                                    temp_map.put("category",temp_obj.getString("categoria"));
                                    temp_map.put("id_subcategory",temp_obj.getString("idsottocategoria"));
                                    temp_map.put("subcategory",temp_obj.getString("sottocategoria"));

                                    temp_map.put("date",temp_obj.getString("data"));
                                    temp_map.put("school",temp_obj.getString("scuola"));
                                    temp_map.put("you_time_used",temp_obj.getString("timpiegatotu"));
                                    temp_map.put("me_time_used",temp_obj.getString("timpiegatoio"));

                                    match_list.add(temp_map);
                                }

                                list.add(match_list);
                            }
                            else if (code.equals("1011"))
                            {
                                // An empty-section code still adds an empty list, so later
                                // sections keep their positions. Example: data [1011, 1040 with
                                // two rows, 1051, 1081] gives [[], [r1, r2], [], []].
                                ArrayList<Map<String, String>> match_list = new ArrayList<Map<String, String>>();
                                list.add(match_list);
                            }

                            if (code.equals("1040"))
                            {
                                JSONArray matches = sub_item.getJSONArray("matchesinattesa");
                                ArrayList<Map<String, String>> match_list = new ArrayList<Map<String, String>>();
                                for (int j = 0; j < matches.length(); j++)
                                {
                                    JSONObject temp_obj = matches.getJSONObject(j);
                                    Map<String, String> temp_map = new HashMap<String, String>();

                                    temp_map.put("id", temp_obj.getString("idmatch"));

                                    temp_map.put("me",temp_obj.getString("io"));
                                    temp_map.put("me_username",temp_obj.getString("usernameio"));
                                    temp_map.put("me_fb",temp_obj.getString("fbio"));
                                    temp_map.put("me_sex",temp_obj.getString("sessoio"));
                                    temp_map.put("me_name",temp_obj.getString("nomeio"));
                                    temp_map.put("me_exact",temp_obj.getString("esatteio"));
                                    temp_map.put("me_ignored",temp_obj.getString("ignorateio"));
                                    temp_map.put("me_wrong",temp_obj.getString("errateio"));
                                    temp_map.put("me_time",temp_obj.getString("trimastoio"));

                                    temp_map.put("you",temp_obj.getString("tu"));
                                    temp_map.put("you_username",temp_obj.getString("usernametu"));
                                    temp_map.put("you_fb",temp_obj.getString("fbtu"));
                                    temp_map.put("you_sex",temp_obj.getString("sessotu"));
                                    temp_map.put("you_name",temp_obj.getString("nometu"));

                                    temp_map.put("id_category",temp_obj.getString("idcategoria"));
                                    temp_map.put("category",temp_obj.getString("categoria"));
                                    temp_map.put("id_subcategory",temp_obj.getString("idsottocategoria"));
                                    temp_map.put("subcategory",temp_obj.getString("sottocategoria"));

                                    temp_map.put("date",temp_obj.getString("data"));
                                    temp_map.put("school",temp_obj.getString("scuola"));

                                    match_list.add(temp_map);
                                }
                                list.add(match_list);
                            }
                            else if (code.equals("1041"))
                            {
                                ArrayList<Map<String, String>> match_list = new ArrayList<Map<String, String>>();
                                list.add(match_list);
                            }

                            if (code.equals("1050"))
                            {
                                JSONArray matches = sub_item.getJSONArray("matchesdagiocare");
                                ArrayList<Map<String, String>> match_list = new ArrayList<Map<String, String>>();
                                for (int j = 0; j < matches.length(); j++)
                                {
                                    JSONObject temp_obj = matches.getJSONObject(j);
                                    Map<String, String> temp_map = new HashMap<String, String>();

                                    temp_map.put("id", temp_obj.getString("idmatch"));

                                    temp_map.put("me",temp_obj.getString("io"));
                                    temp_map.put("me_username",temp_obj.getString("usernameio"));
                                    temp_map.put("me_fb",temp_obj.getString("fbio"));
                                    temp_map.put("me_sex",temp_obj.getString("sessoio"));
                                    temp_map.put("me_name",temp_obj.getString("nomeio"));

                                    temp_map.put("you",temp_obj.getString("tu"));
                                    temp_map.put("you_username",temp_obj.getString("usernametu"));
                                    temp_map.put("you_fb",temp_obj.getString("fbtu"));
                                    temp_map.put("you_sex",temp_obj.getString("sessotu"));
                                    temp_map.put("you_name",temp_obj.getString("nometu"));

                                    temp_map.put("id_category",temp_obj.getString("idcategoria"));
                                    temp_map.put("category",temp_obj.getString("categoria"));
                                    temp_map.put("id_subcategory",temp_obj.getString("idsottocategoria"));
                                    temp_map.put("subcategory",temp_obj.getString("sottocategoria"));

                                    temp_map.put("date",temp_obj.getString("data"));
                                    temp_map.put("school",temp_obj.getString("scuola"));

                                    match_list.add(temp_map);
                                }
                                list.add(match_list);
                            }
                            else if (code.equals("1051"))
                            {
                                ArrayList<Map<String, String>> match_list = new ArrayList<Map<String, String>>();
                                list.add(match_list);
                            }

                            if (code.equals("1080"))
                            {
                                JSONArray matches = sub_item.getJSONArray("testdafare");
                                ArrayList<Map<String, String>> match_list = new ArrayList<Map<String, String>>();
                                for (int j = 0; j < matches.length(); j++) {
                                    JSONObject temp_obj = matches.getJSONObject(j);
                                    Map<String, String> temp_map = new HashMap<String, String>();
                                    // Test rows take id from idtest and carry id_test_prof and
                                    // test_name instead of category fields. Only rows of the 1090
                                    // section also carry result and the me_ counts.
                                    temp_map.put("id", temp_obj.getString("idtest"));
                                    temp_map.put("me", temp_obj.getString("io"));
                                    temp_map.put("me_username", temp_obj.getString("usernameio"));
                                    temp_map.put("me_fb", temp_obj.getString("fbio"));
                                    temp_map.put("me_sex", temp_obj.getString("sessoio"));
                                    temp_map.put("me_name", temp_obj.getString("nomeio"));
                                    temp_map.put("you", temp_obj.getString("tu"));
                                    temp_map.put("you_username", temp_obj.getString("usernametu"));
                                    temp_map.put("you_name", temp_obj.getString("nometu"));
                                    temp_map.put("id_test_prof", temp_obj.getString("idtestdocente"));
                                    temp_map.put("test_name", temp_obj.getString("nometestdocente"));
                                    temp_map.put("date", temp_obj.getString("data"));
                                    temp_map.put("school", temp_obj.getString("scuola"));

                                    match_list.add(temp_map);
                                }
                                list.add(match_list);
                            }
                            else if (code.equals("1081"))
                            {
                                ArrayList<Map<String, String>> match_list = new ArrayList<Map<String, String>>();
                                list.add(match_list);
                            }

                            if (code.equals("1090"))
                            {
                                JSONArray matches = sub_item.getJSONArray("testcompletati");
                                ArrayList<Map<String, String>> match_list = new ArrayList<Map<String, String>>();
                                for (int j = 0; j < matches.length(); j++) {
                                    JSONObject temp_obj = matches.getJSONObject(j);
                                    Map<String, String> temp_map = new HashMap<String, String>();
                                    temp_map.put("id", temp_obj.getString("idtest"));

                                    temp_map.put("result",temp_obj.getString("esito"));

                                    temp_map.put("me", temp_obj.getString("io"));
                                    temp_map.put("me_username", temp_obj.getString("usernameio"));
                                    temp_map.put("me_fb", temp_obj.getString("fbio"));
                                    temp_map.put("me_sex", temp_obj.getString("sessoio"));
                                    temp_map.put("me_name", temp_obj.getString("nomeio"));

                                    temp_map.put("me_exact", temp_obj.getString("esatteio"));
                                    temp_map.put("me_ignored", temp_obj.getString("ignorateio"));
                                    temp_map.put("me_wrong", temp_obj.getString("errateio"));
                                    temp_map.put("me_time", temp_obj.getString("trimastoio"));

                                    temp_map.put("id_test_prof", temp_obj.getString("idtestdocente"));
                                    temp_map.put("test_name", temp_obj.getString("nometestdocente"));

                                    temp_map.put("you", temp_obj.getString("tu"));
                                    temp_map.put("you_username", temp_obj.getString("usernametu"));
                                    temp_map.put("you_name", temp_obj.getString("nometu"));

                                    temp_map.put("date",temp_obj.getString("data"));
                                    temp_map.put("school",temp_obj.getString("scuola"));

                                    match_list.add(temp_map);
                                }

                                list.add(match_list);
                            }
                            else if (code.equals("1091"))
                            {
                                ArrayList<Map<String, String>> match_list = new ArrayList<Map<String, String>>();
                                list.add(match_list);
                            }
                        }
                    }
                    else
                    {
                        // An empty data array adds the same list object four times, not four
                        // separate lists, so anything added to one entry appears in all four.
                        ArrayList<Map<String, String>> match_list = new ArrayList<Map<String, String>>();
                        list.add(match_list);
                        list.add(match_list);
                        list.add(match_list);
                        list.add(match_list);
                    }
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
                return null;
            }
        }

        // Null is returned only from a parse failure; the timeout and logout cases both return a
        // list.
        return list;
    }

    /**
     * Function to send a challenge to a user.
     *
     * @param challenger
     * @param challenged
     * @param cat
     * @param context
     * @return
     */
    public static ArrayList<Map<String, String>> SendChallenge(String challenger, String challenged, String cat, Context context)
    {
        // Io is the challenger, Tu the challenged user and Sottocategoria the cat argument. On
        // code 1000 the reply is the new match with its questions, in the shape RandomOpponent
        // returns.
        List<NameValuePair> nvp = new ArrayList<NameValuePair>(1);
        nvp.add(new BasicNameValuePair("Io", challenger));
        nvp.add(new BasicNameValuePair("Tu", challenged));
        nvp.add(new BasicNameValuePair("Sottocategoria", cat));
        nvp.add(new BasicNameValuePair("hash_app",hash_code));

        String response = Set("http://win.quiz-backend.example/hsg/challenge3.asp", nvp);
        ArrayList<Map<String, String>> data = new ArrayList<Map<String, String>>();


        try {

            JSONObject jsobj = new JSONObject(response);

            if (jsobj.getString("android").equals("0"))
            {
                logout(context);
            }
            else
            {
                if (jsobj.getString("code").equals("1000"))
                {
                    Map<String, String> temp_map = new HashMap<String, String>();
                    temp_map.put("code",		jsobj.getString("code"));
                    temp_map.put("id_match",	jsobj.getString("idmatch"));
                    temp_map.put("id_cat",		jsobj.getString("idcategoria"));
                    temp_map.put("cat_name",	jsobj.getString("categoria"));
                    temp_map.put("subcat_id",	jsobj.getString("idsottocategoria"));
                    temp_map.put("subcat_name",	jsobj.getString("sottocategoria"));
                    temp_map.put("me",			jsobj.getString("io"));
                    temp_map.put("me_username",	jsobj.getString("usernameio"));
                    temp_map.put("me_fb",		jsobj.getString("fbio"));
                    temp_map.put("me_sex",		jsobj.getString("sessoio"));
                    temp_map.put("you",		jsobj.getString("tu"));
                    temp_map.put("you_username",jsobj.getString("usernametu"));
                    temp_map.put("you_fb",		jsobj.getString("fbtu"));
                    temp_map.put("you_sex",		jsobj.getString("sessotu"));

                    data.add(temp_map);


                    // Question rows use the same keys as RandomOpponent rows, so the match screen
                    // can read a challenge in the same way.
                    JSONArray jsarr = jsobj.getJSONArray("data");
                    for(int i=0; i<jsarr.length(); i++)
                    {
                        JSONObject temp_obj = jsarr.getJSONObject(i);
                        temp_map = new HashMap<String, String>();
                        temp_map.put("id",          temp_obj.getString("Id_domanda"));
                        temp_map.put("question",    temp_obj.getString("Domanda"));
                        temp_map.put("difficulty",  temp_obj.getString("Difficolta"));
                        temp_map.put("subcategory", temp_obj.getString("Sottocategoria"));
                        temp_map.put("answer_1",	temp_obj.getString("Risp1"));
                        temp_map.put("answer_2",	temp_obj.getString("Risp2"));
                        temp_map.put("answer_3",	temp_obj.getString("Risp3"));
                        temp_map.put("answer_4",	temp_obj.getString("Risp4"));
                        temp_map.put("answer_5",	temp_obj.getString("Risp5"));
                        temp_map.put("tip",			temp_obj.getString("Commento"));
                        temp_map.put("exact",		temp_obj.getString("Esatta"));
                        temp_map.put("image1",temp_obj.getString("Immagine1"));
                        temp_map.put("time1",temp_obj.getString("Tempo1"));
                        temp_map.put("image2",temp_obj.getString("Immagine2"));
                        temp_map.put("time2",temp_obj.getString("Tempo2"));
                        temp_map.put("tip_time",temp_obj.getString("Tempocommento"));

                        data.add(temp_map);
                    }
                }
                else
                {
                    Map<String, String> temp_map = new HashMap<String, String>();
                    temp_map.put("code", jsobj.getString("code"));

                    data.add(temp_map);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return data;
    }

    /**
     * Get a list of all the user achivements.
     *
     * @param uid
     * @param context
     */
    public static ArrayList<Map<String, String>> GetAchiviements(String uid, Context context)
    {
        // Returns one row per achievement with id_achiviement, title, description, score, scored
        // and when. The list is empty after a logout or a non-1000 code, and null if the reply
        // cannot be parsed.
        List<NameValuePair> nvp = new ArrayList<NameValuePair>(2);
        nvp.add(new BasicNameValuePair("Utente", uid));
        nvp.add(new BasicNameValuePair("hash_app",hash_code));

        String response = Set("http://win.quiz-backend.example/hsg/achieview.asp", nvp);

        try {

            JSONObject jsobj = new JSONObject(response);
            // code is read before the android flag, so a reply without code returns null rather
            // than logging out.
            String code = jsobj.getString("code");

            ArrayList<Map<String, String>> list = new ArrayList<Map<String, String>>();

            if (jsobj.getString("android").equals("0"))
            {
                logout(context);
            }
            else
            {
                if (code.equals("1000"))
                {
                    JSONArray jsarr = jsobj.getJSONArray("data");

                    for(int i = 0; i < jsarr.length(); i++)
                    {
                        JSONObject temp_obj = jsarr.getJSONObject(i);
                        Map<String, String> temp_map = new HashMap<String, String>();

                        temp_map.put("id_achiviement",  temp_obj.getString("Id_obiettivi"));
                        temp_map.put("title",			temp_obj.getString("Titolo"));
                        temp_map.put("description",		temp_obj.getString("Descrizione"));
                        temp_map.put("score",			temp_obj.getString("Score"));
                        temp_map.put("scored",			temp_obj.getString("Raggiunto"));
                        temp_map.put("when",			temp_obj.getString("Quando"));

                        list.add(temp_map);

                    }
                }
            }

            return list;

        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Shows the different rankings, including the friends ranking.
     *
     * @param uid
     * @param idschool
     * @param idcommon
     * @param idprovince
     * @param idregion
     * @param fbFriendsIds
     * @param index
     * @param array
     * @param context
     * @return
     */
    public static ArrayList<Map<String, String>> GetRanking(String uid, String idschool, String idcommon, String idprovince, String idregion, String fbFriendsIds, int index, String array, Context context)
    {
        // The caller chooses which ranking to read: index picks the element of data and array
        // names the JSON array inside it. All the id filters are always posted, empty or not.
        List<NameValuePair> nvp = new ArrayList<NameValuePair>(2);
        nvp.add(new BasicNameValuePair("Utente", uid));
        nvp.add(new BasicNameValuePair("FBFriendsIds",fbFriendsIds));
        nvp.add(new BasicNameValuePair("idscuola",idschool));
        nvp.add(new BasicNameValuePair("idcomune",idcommon));
        nvp.add(new BasicNameValuePair("idprovincia",idprovince));
        nvp.add(new BasicNameValuePair("idregione",idregion));
        nvp.add(new BasicNameValuePair("hash_app",hash_code));

        String response = Set("http://win.quiz-backend.example/hsg/rankview.asp", nvp);

        try {

            JSONObject jsobj = new JSONObject(response);
            // data[index].code is read before the android check, so an index beyond the reply, or
            // a reply without data, returns null without logging out.
            String code = jsobj.getJSONArray("data").getJSONObject(index).getString("code");

            ArrayList<Map<String, String>> ranking = new ArrayList<Map<String, String>>();

            if (jsobj.getString("android").equals("0"))
            {
                logout(context);
            }
            else
            {
                // Only these seven codes mean the element holds rows; any other code returns an
                // empty list. Example: index 2 and array "x" read data[2].x when data[2].code is
                // one of them.
                if (code.equals("1010") ||
                        code.equals("1020") ||
                        code.equals("1030") ||
                        code.equals("1040") ||
                        code.equals("1050") ||
                        code.equals("1060") ||
                        code.equals("1090"))
                {
                    JSONArray jsarr = jsobj.getJSONArray("data").getJSONObject(index).getJSONArray(array);

                    for(int i = 0; i < jsarr.length(); i++)
                    {
                        JSONObject temp_obj = jsarr.getJSONObject(i);
                        Map<String, String> temp_map = new HashMap<String, String>();

                        // Every ranking row has the same seven keys, and Score is stored as the
                        // unparsed text the server sent.
                        temp_map.put("user_id",temp_obj.getString("hsg"));
                        temp_map.put("score",temp_obj.getString("Score"));
                        temp_map.put("fb_id",temp_obj.getString("Fb"));
                        temp_map.put("school",temp_obj.getString("Scuola"));
                        temp_map.put("username",temp_obj.getString("Username"));
                        temp_map.put("name",temp_obj.getString("Nome"));
                        temp_map.put("sex",temp_obj.getString("Sesso"));

                        ranking.add(temp_map);
                    }
                }
            }

            return ranking;

        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * It retrieves the category from the server.
     * It returns a list of all the categories, with a list of subcategories as a value for he first dimension.
     *
     * @param context
     * @return
     */
    public static ArrayList<ArrayList<Map<String, String>>> GetCats(Context context)
    {
        // No user id is sent, only hash_app, so the reply cannot depend on which user asks.
        List<NameValuePair> nvp = new ArrayList<NameValuePair>(1);
        nvp.add(new BasicNameValuePair("hash_app",hash_code));

        String response = Set("http://win.quiz-backend.example/hsg/catview.asp", nvp);

        try {

            JSONObject jsobj = new JSONObject(response);
            ArrayList<ArrayList<Map<String, String>>> list = new ArrayList<ArrayList<Map<String, String>>>();

            if (jsobj.getString("android").equals("0"))
            {
                logout(context);
            }
            else
            {
                // Categories are read from data[0].categoria; a reply whose data is empty or lacks
                // that key returns null.
                JSONArray jsarr = jsobj.getJSONArray("data").getJSONObject(0).getJSONArray("categoria");
                for(int i = 0; i < jsarr.length(); i++)
                {
                    JSONObject cat = jsarr.getJSONObject(i);
                    JSONArray sub_cats = cat.getJSONArray("sottocategorie");
                    String cat_desc = cat.getString("Descrizione");
                    String cat_id = cat.getString("Id_categoria");
                    ArrayList<Map<String, String>> sub_cats_list = new ArrayList<Map<String, String>>();
                    for(int j = 0; j < sub_cats.length(); j++)
                    {
                        JSONObject temp_obj = sub_cats.getJSONObject(j);
                        Map<String, String> temp_map = new HashMap<String, String>();

                        temp_map.put("sub_id",temp_obj.getString("Id_sottocategoria"));
                        temp_map.put("sub_description",temp_obj.getString("Descrizione"));
                        // The parent category's id and description are repeated in every
                        // subcategory row, so a row alone identifies both levels. A category with
                        // no subcategories becomes an empty inner list, and its id and name are
                        // lost.
                        temp_map.put("cat_id",cat_id);
                        temp_map.put("cat_description",cat_desc);

                        sub_cats_list.add(temp_map);

                    }
                    list.add(sub_cats_list);
                }
            }

            return list;

        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

    }

    /**
     * Removes a user from the players favourites.
     *
     * @param user_id
     * @param target_id
     * @param context
     * @return
     */
    public static String RemoveFav(String user_id, String target_id, Context context) {
        // The favman endpoint serves both this method and AddFav. app_action del here, or set
        // there, selects what happens to Preferito for Utente.
        List<NameValuePair> nvp = new ArrayList<NameValuePair>(3);

        nvp.add(new BasicNameValuePair("Utente",user_id));
        nvp.add(new BasicNameValuePair("Preferito", target_id));
        nvp.add(new BasicNameValuePair("app_action", "del"));
        nvp.add(new BasicNameValuePair("hash_app" , hash_code));

        String code;
        try {
            JSONObject jsonobj = new JSONObject(Set("http://win.quiz-backend.example/hsg/favman.asp", nvp));
            if (jsonobj.getString("android").equals("0")) {
                logout(context);
                return "EXCEPTION";
            } else {
                code = jsonobj.getString("code");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            code = "EXCEPTION";
        }
        return code;
    }

    /**
     * Add a member to the users favourites
     *
     * @param user_id
     * @param target_id
     * @param context
     * @return
     */
    public static String AddFav(String user_id, String target_id, Context context) {
        // The return rules match RemoveFav: the server code, or EXCEPTION after a logout or an
        // unreadable reply.
        List<NameValuePair> nvp = new ArrayList<NameValuePair>(3);

        nvp.add(new BasicNameValuePair("Utente", user_id));
        nvp.add(new BasicNameValuePair("Preferito", target_id));
        nvp.add(new BasicNameValuePair("app_action", "set"));
        nvp.add(new BasicNameValuePair("hash_app", hash_code));

        String code;
        try {
            JSONObject jsonobj = new JSONObject(Set("http://win.quiz-backend.example/hsg/favman.asp", nvp));
            if (jsonobj.getString("android").equals("0")) {
                logout(context);
                return "EXCEPTION";
            } else {
                code = jsonobj.getString("code");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            code = "EXCEPTION";
        }
        return code;
    }

    /**
     * Gets the list of favourites of a user.
     *
     * @param user_id
     * @param context
     * @return
     */
    public static ArrayList<Map<String, String>> GetFavs(String user_id, Context context)
    {
        // Like GetContacts, this always returns a list: empty after a logout, and holding whatever
        // rows were read before a parse error, never null.
        List<NameValuePair> nvp = new ArrayList<NameValuePair>(2);

        nvp.add(new BasicNameValuePair("Utente", user_id));
        nvp.add(new BasicNameValuePair("hash_app",hash_code));
        ArrayList<Map<String, String>> favs = new ArrayList<Map<String, String>>();
        try {
            String response = Set("http://win.quiz-backend.example/hsg/faview.asp", nvp);
            JSONObject jsobj = new JSONObject(response);
            if (jsobj.getString("android").equals("0")) {
                logout(context);
            }
            else
            {
                // There is no code check; every element of data becomes a row.
                JSONArray jsarr = jsobj.getJSONArray("data");
                for (int i=0; i<jsarr.length(); i++)
                {
                    JSONObject temp_obj = jsarr.getJSONObject(i);
                    Map<String, String> temp_map = new HashMap<String, String>();
                    temp_map.put("user_id",	temp_obj.getString("utente"));
                    temp_map.put("username",temp_obj.getString("username"));
                    temp_map.put("fb_id",	temp_obj.getString("id"));
                    temp_map.put("sex",		temp_obj.getString("Sesso"));
                    temp_map.put("name",	temp_obj.getString("Nome"));
                    favs.add(temp_map);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return favs;
    }

    /**
     * Sets the user information (name or sex)
     *
     * @param uid
     * @param name
     * @param sex
     * @param context
     * @return
     */
    public static String SetUserInfo(String uid, String name, String sex,Context context) {
        // Posts name and sex to setuserfl. The return rules match the other code methods.
        List<NameValuePair> nvp = new ArrayList<NameValuePair>(3);

        nvp.add(new BasicNameValuePair("Utente", uid));
        nvp.add(new BasicNameValuePair("Nome", name));
        nvp.add(new BasicNameValuePair("Sesso", sex));
        nvp.add(new BasicNameValuePair("hash_app",hash_code));

        String code;
        try {
            JSONObject jsonobj = new JSONObject(Set("http://win.quiz-backend.example/hsg/setuserfl.asp", nvp));
            if (jsonobj.getString("android").equals("0"))
            {
                logout(context);
                return "EXCEPTION";
            }
            else
            {

                code = jsonobj.getString("code");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            code = "EXCEPTION";
        }
        return code;
    }

    /**
     * Is used when the user logs in via facebook for the first time.
     *
     * @param uid
     * @param username
     * @param context
     * @return
     */
    public static String FBFirstLogin(String uid, String username, Context context) {
        // Sends username for user uid to setfbfl2 and returns the code, or EXCEPTION after a
        // logout or an unreadable reply.
        List<NameValuePair> nvp = new ArrayList<NameValuePair>(3);

        nvp.add(new BasicNameValuePair("Utente", uid));
        nvp.add(new BasicNameValuePair("Username", username));
        nvp.add(new BasicNameValuePair("hash_app",hash_code));

        String code;
        try {
            JSONObject jsonobj = new JSONObject(Set("http://win.quiz-backend.example/hsg/setfbfl2.asp", nvp));
            if (jsonobj.getString("android").equals("0"))
            {
                logout(context);
                return "EXCEPTION";
            }
            else
            {
                code = jsonobj.getString("code");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            code = "EXCEPTION";
        }
        return code;
    }

    /**
     * Gets the High School Game data of the given Facebook friends.
     *
     * @param fbFriendsIds
     * @return
     */
    public static ArrayList<Map<String, String>> FBFriends(String fbFriendsIds) {
        // Takes no Context, so it never logs out: the android flag is not read and every element
        // of data is mapped. It returns null on any parse failure, including a TIMEOUT reply.
        List<NameValuePair> nvp = new ArrayList<NameValuePair>(2);

        nvp.add(new BasicNameValuePair("FBFriendsIds",fbFriendsIds));
        nvp.add(new BasicNameValuePair("hash_app",hash_code));

        String response = Set("http://win.quiz-backend.example/hsg/sendfbids.asp", nvp);


        try {
            JSONObject jsobj = new JSONObject(response);
            JSONArray jsarr = jsobj.getJSONArray("data");
            ArrayList<Map<String, String>> friends = new ArrayList<Map<String, String>>();
            for (int i=0; i<jsarr.length(); i++)
            {
                JSONObject temp_obj = jsarr.getJSONObject(i);
                Map<String, String> temp_map = new HashMap<String, String>();
                temp_map.put("name",temp_obj.getString("name"));
                temp_map.put("fb_id",temp_obj.getString("id"));
                temp_map.put("hsg",temp_obj.getString("hsg"));
                temp_map.put("username",temp_obj.getString("username"));
                temp_map.put("user_id",temp_obj.getString("utente"));
                // fav holds the server's preferito value as text; this method does not interpret
                // it.
                temp_map.put("fav",temp_obj.getString("preferito"));
                friends.add(temp_map);
            }
            return friends;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

    }

    /**
     * Function to register a new user
     *
     * @param username
     * @param password
     * @param email
     * @param fb_email
     * @param fb_id
     * @param context
     * @return
     */
    public static String FBNewRegister(String username,String password,String email,String fb_email, String fb_id, Context context) {
        // Creates an account through setfbid3 with app_action set, sending the Facebook id and
        // email along with the new credentials.
        List<NameValuePair> nvp = new ArrayList<NameValuePair>(3);

        nvp.add(new BasicNameValuePair("app_action", "set"));
        nvp.add(new BasicNameValuePair("username", username));
        nvp.add(new BasicNameValuePair("password", password));
        nvp.add(new BasicNameValuePair("FBid", fb_id));
        nvp.add(new BasicNameValuePair("FBemail", fb_email));
        nvp.add(new BasicNameValuePair("email", email));
        nvp.add(new BasicNameValuePair("hash_app",hash_code));

        Log.d("IDFB",fb_id);

        String code;
        try {
            JSONObject jsonobj = new JSONObject(Set("http://win.quiz-backend.example/hsg/setfbid3.asp", nvp));
            if (jsonobj.getString("android").equals("0"))
            {
                logout(context);
                return "EXCEPTION";
            }
            else
            {
                // On 1000 the new username and score are saved locally. optString stores an empty
                // string if either is missing, so a missing value does not fail the whole call.
                if (jsonobj.getString("code").equals("1000"))
                {
                    Utility.setUserData(context, "username", jsonobj.optString("Username"));
                    Utility.setUserData(context, "score", jsonobj.optString("Score"));
                }
                code = jsonobj.getString("code");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            code = "EXCEPTION";
        }
        return code;
    }

    /**
     * Function for a login via facebook.
     *
     * @param context
     * @param session
     * @return
     */
    public static String FBLogin(Context context, Session session) {
        // Runs a synchronous Graph API request for the current user's profile through the given
        // session. executeAndWait blocks, so this method, like the server calls, must run off the
        // UI thread.
        Bundle parameters = new Bundle();
        parameters.putString("fields", "id, first_name, last_name, email,gender, birthday, location");
        Request request = new Request(session, "me", parameters, null);
        Response response = request.executeAndWait();
        // Every profile value is cast to String, and a field absent from the Graph map yields
        // null.
        Map<String, Object> fb_map = response.getGraphObject().asMap();
        List<NameValuePair> nvp = new ArrayList<NameValuePair>(6);
        nvp.add(new BasicNameValuePair("FBid", (String) fb_map.get("id")));
        nvp.add(new BasicNameValuePair("nome", (String) fb_map.get("first_name")));
        nvp.add(new BasicNameValuePair("cognome", (String) fb_map.get("last_name")));
        nvp.add(new BasicNameValuePair("nazione", (String) (fb_map.get("locale"))));
        nvp.add(new BasicNameValuePair("sesso", (String) fb_map.get("gender")));
        nvp.add(new BasicNameValuePair("email", (String) fb_map.get("email")));
        nvp.add(new BasicNameValuePair("hash_app",hash_code));

        // The Facebook id and email are saved before the server is contacted, so they stay stored
        // even if the server call fails.
        Utility.setUserData(context, "FBLogin_ID", (String) fb_map.get("id"));
        Utility.setUserData(context, "FBLogin_email", (String) fb_map.get("email"));

        String code;
        try {
            String data = Set("http://win.quiz-backend.example/hsg/setfbid2.asp", nvp);
            Log.d("FB_LOGINAUS_DATA",data);
            JSONObject obj = new JSONObject(data);

            if (obj.getString("android").equals("0")) {
                logout(context);
                return "EXCEPTION";
            } else {
                if (obj.getString("code").equals("1000")) {
                    // login_type is set first; logout later reads it to decide whether a Facebook
                    // session must be closed.
                    Utility.setUserData(context, "login_type", Utility.FB_LOGIN);

                    // Each profile field is copied into user data under an English key. Because
                    // getString throws on a missing field, one missing field stops the copy midway
                    // and the method returns EXCEPTION, with the earlier keys already saved.
                    Utility.setUserData(context, "fbid", (obj.getString("Fb")));
                    Utility.setUserData(context, "firstlogin", (obj.getString("PrimoLogin")));
                    Utility.setUserData(context, "user_id", (obj.getString("Id_utente")));
                    Utility.setUserData(context, "name", (obj.getString("Nome")));
                    Utility.setUserData(context, "email", (obj.getString("Email")));
                    Utility.setUserData(context, "sex", (obj.getString("Sesso")));
                    Utility.setUserData(context, "username", (obj.getString("Username")));
                    Utility.setUserData(context, "score", (obj.getString("Score")));
                    Utility.setUserData(context, "language", (obj.getString("Lingua")));
                    Utility.setUserData(context, "date", (obj.getString("Data")));
                    Utility.setUserData(context, "birthdate", (obj.getString("DataNascita")));
                    Utility.setUserData(context, "confirmed", (obj.getString("Confermato")));
                    Utility.setUserData(context, "common_residence", (obj.getString("Comune_residenza")));
                    Utility.setUserData(context, "common_name", (obj.getString("Nome_comune")));
                    Utility.setUserData(context, "province", (obj.getString("Provincia")));
                    Utility.setUserData(context, "province_name", (obj.getString("Nome_provincia")));
                    Utility.setUserData(context, "region", (obj.getString("Regione")));
                    Utility.setUserData(context, "region_name", (obj.getString("Nome_regione")));
                    Utility.setUserData(context, "telephone", (obj.getString("Telefono")));
                    Utility.setUserData(context, "school", (obj.getString("Scuola")));
                    Utility.setUserData(context, "school_name", (obj.getString("Nome_scuola")));
                    Utility.setUserData(context, "class", (obj.getString("Classe")));
                    Utility.setUserData(context, "section", (obj.getString("Sezione")));
                    Utility.setUserData(context, "played", (obj.getString("Giocate")));
                    Utility.setUserData(context, "won", (obj.getString("Vinte")));
                    Utility.setUserData(context, "equalized", (obj.getString("Pareggiate")));
                    Utility.setUserData(context, "lost", (obj.getString("Perse")));
                    Utility.setUserData(context, "exact", (obj.getString("Esatte")));
                    Utility.setUserData(context, "wrong", (obj.getString("Sbagliate")));
                    Utility.setUserData(context, "score_max", (obj.getString("Score_max")));
                    Utility.setUserData(context, "score_med", (obj.getString("Score_med")));
                    Utility.setUserData(context, "score_min", (obj.getString("Score_min")));

                    Log.d("HOME.ASP UTENTE", Utility.getUserData(context, "user_id"));

                    // A second request, to home.asp, follows only after a successful login and
                    // uses the user_id just stored. Its values are saved only when its own code is
                    // 1000, and the method still returns the code from the first reply.
                    List<NameValuePair> homeNvp = new ArrayList<NameValuePair>(2);
                    homeNvp.add(new BasicNameValuePair("Utente", Utility.getUserData(context, "user_id")));
                    homeNvp.add(new BasicNameValuePair("hash_app", hash_code));
                    // If the home reply cannot be parsed, the JSONException reaches the outer
                    // catch and the method returns EXCEPTION even though the login data is already
                    // stored.
                    JSONObject homeJson = new JSONObject(Set("http://win.quiz-backend.example/hsg/home.asp", homeNvp));
                    // Only the result code is logged: the response carries the user's key and auth values
                    Log.d("HOME.ASP", homeJson.optString("code"));
                    if (homeJson.getString("code").equals("1000"))
                    {
                        Utility.setUserData(context, "user_level", (homeJson.getString("livello")));
                        Utility.setUserData(context, "user_partecipate", (homeJson.getString("partecipa")));
                        Utility.setUserData(context, "user_key", (homeJson.getString("key")));
                        Utility.setUserData(context, "user_auth", (homeJson.getString("auth")));
                        Utility.setUserData(context, "user_tutorial", (homeJson.getString("tutorial")));
                    }
                }
                code = obj.getString("code");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            code = "EXCEPTION";
        }
        return code;
    }

    /**
     * Function that check if the app version is up to date.
     *
     * @param context
     * @return
     */
    public static Boolean checkGameStatus(Context context)
    {
        // Starts false, so any failure, including an unreadable reply, reports no update.
        Boolean isBlocked = false;
        try {
            // Posts an empty form, without hash_app, to a different host and path from all other
            // requests. serverUrl still rewrites its host when the jalsarex.server property is
            // set.
            JSONObject subObj = new JSONObject(Set("http://lnx.quiz-backend.example/cervellone/hsg-api/1.0/mobile/check_version", new ArrayList<NameValuePair>(0))).getJSONObject("payload");

            // optBoolean gives false when has_available_update is missing, so an incomplete
            // payload counts as no update.
            isBlocked = subObj.optBoolean("has_available_update");
            String googlePlayUrl = subObj.optString("google_play_url");
            String bannerUrl = subObj.optString("banner_url");

            if (isBlocked) {
                // The two links are written with Paper only when an update is flagged; otherwise
                // any values stored by an earlier check remain.
                Paper.book().write("PLAY_STORE_LINK", googlePlayUrl);
                Paper.book().write("BANNER_URL", bannerUrl);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return isBlocked;

    }

    /**
     * Function for a login via High School Game.
     *
     * @param username
     * @param password
     * @param context
     * @return
     */
    public static String LoginTask(String username, String password, Context context) {
        // Logs in with email and password through query_pg2 using app_action get; RegisterTask
        // uses the same endpoint with set.
        List<NameValuePair> nvp = new ArrayList<NameValuePair>(2);
        nvp.add(new BasicNameValuePair("app_action", "get"));
        nvp.add(new BasicNameValuePair("email", username));
        nvp.add(new BasicNameValuePair("password", password));
        nvp.add(new BasicNameValuePair("hash_app",hash_code));

        String code;
        try {
            JSONObject obj = new JSONObject(Set("http://win.quiz-backend.example/hsg/query_pg2.asp", nvp));
            Log.d("LOGIN NORMAL.ASP", obj.toString());
            // Profile data is stored only when the code is 1000 and android is "1", and android
            // "0" logs out. In every case the server code is returned. Example: code 1000 with
            // android "0" logs out and still returns "1000".
            if (obj.getString("code").equals("1000") && obj.getString("android").equals("1"))
            {
                Utility.setUserData(context, "login_type", Utility.APP_LOGIN);
                Utility.setUserData(context, "fbid", (obj.getString("Fb")));
                Utility.setUserData(context, "firstlogin", (obj.getString("PrimoLogin")));
                // Unlike FBLogin, this path also stores the user type, and it saves Confermato
                // under both banned and confirmed.
                Utility.setUserData(context, "type", (obj.getString("Tipo_utente")));
                Utility.setUserData(context, "user_id", (obj.getString("Id_utente")));
                Utility.setUserData(context, "banned", (obj.getString("Confermato")));
                Utility.setUserData(context, "name", (obj.getString("Nome")));
                Utility.setUserData(context, "email", (obj.getString("Email")));
                Utility.setUserData(context, "sex", (obj.getString("Sesso")));
                Utility.setUserData(context, "username", (obj.getString("Username")));
                Utility.setUserData(context, "score", (obj.getString("Score")));
                Utility.setUserData(context, "language", (obj.getString("Lingua")));
                Utility.setUserData(context, "date", (obj.getString("Data")));
                Utility.setUserData(context, "birthdate", (obj.getString("DataNascita")));
                Utility.setUserData(context, "confirmed", (obj.getString("Confermato")));
                Utility.setUserData(context, "common_residence", (obj.getString("Comune_residenza")));
                Utility.setUserData(context, "common_name", (obj.getString("Nome_comune")));
                Utility.setUserData(context, "province", (obj.getString("Provincia")));
                Utility.setUserData(context, "province_name", (obj.getString("Nome_provincia")));
                Utility.setUserData(context, "region", (obj.getString("Regione")));
                Utility.setUserData(context, "region_name", (obj.getString("Nome_regione")));
                Utility.setUserData(context, "telephone", (obj.getString("Telefono")));
                Utility.setUserData(context, "school", (obj.getString("Scuola")));
                Utility.setUserData(context, "school_name", (obj.getString("Nome_scuola")));
                Utility.setUserData(context, "class", (obj.getString("Classe")));
                Utility.setUserData(context, "section", (obj.getString("Sezione")));
                Utility.setUserData(context, "played", (obj.getString("Giocate")));
                Utility.setUserData(context, "won", (obj.getString("Vinte")));
                Utility.setUserData(context, "equalized", (obj.getString("Pareggiate")));
                Utility.setUserData(context, "lost", (obj.getString("Perse")));
                Utility.setUserData(context, "exact", (obj.getString("Esatte")));
                Utility.setUserData(context, "wrong", (obj.getString("Sbagliate")));
                Utility.setUserData(context, "score_max", (obj.getString("Score_max")));
                Utility.setUserData(context, "score_med", (obj.getString("Score_med")));
                Utility.setUserData(context, "score_min", (obj.getString("Score_min")));

                Log.d("HOME.ASP UTENTE", Utility.getUserData(context, "user_id"));

                List<NameValuePair> homeNvp = new ArrayList<NameValuePair>(2);
                // This home request adds app_action get, which FBLogin's home request does not
                // send. It also takes the id from the login reply, not from stored data.
                homeNvp.add(new BasicNameValuePair("app_action", "get"));
                homeNvp.add(new BasicNameValuePair("Utente", obj.getString("Id_utente")));
                homeNvp.add(new BasicNameValuePair("hash_app",hash_code));
                JSONObject homeJson = new JSONObject(Set("http://win.quiz-backend.example/hsg/home.asp", homeNvp));
                // Home values are saved only on code 1000; any other code leaves the earlier
                // level, key, auth and tutorial entries unchanged.
                if (homeJson.getString("code").equals("1000"))
                {
                    // Only the result code is logged: the response carries the user's key and auth values
                    Log.d("HOME.ASP", homeJson.optString("code"));
                    Utility.setUserData(context, "user_level", (homeJson.getString("livello")));
                    Utility.setUserData(context, "user_partecipate", (homeJson.getString("partecipa")));
                    Utility.setUserData(context, "user_key", (homeJson.getString("key")));
                    Utility.setUserData(context, "user_auth", (homeJson.getString("auth")));
                    Utility.setUserData(context, "user_tutorial", (homeJson.getString("tutorial")));
                }
            }
            else if (obj.getString("android").equals("0"))
            {
                logout(context);
            }
            code = obj.getString("code");
        } catch (JSONException e) {
            e.printStackTrace();
            code = "EXCEPTION";
        }
        return code;
    }

    /**
     * Function to register via the High School Game api.
     *
     * @param username
     * @param password
     * @param email
     * @param context
     * @return
     */
    public static String RegisterTask(String username, String password, String email, Context context) {
        // Android "0" logs out, but the code is returned either way; EXCEPTION comes only from an
        // unreadable reply.
        List<NameValuePair> nvp = new ArrayList<NameValuePair>(2);

        nvp.add(new BasicNameValuePair("app_action", "set"));
        nvp.add(new BasicNameValuePair("username", username));
        nvp.add(new BasicNameValuePair("password", password));
        nvp.add(new BasicNameValuePair("email", email));
        nvp.add(new BasicNameValuePair("hash_app",hash_code));

        String code;
        try {
            JSONObject jsonobj = new JSONObject(Set("http://win.quiz-backend.example/hsg/query_pg2.asp", nvp));
            if (jsonobj.getString("android").equals("0")) {
                logout(context);
            }
            code = jsonobj.getString("code");
        } catch (JSONException e) {
            e.printStackTrace();
            code = "EXCEPTION";
        }
        return code;
    }

    /**
     * The system property jalsarex.server (scheme://host:port), when set, replaces the scheme and
     * host of a server URL; unset or empty, the URL is returned as written.
     */
    static String serverUrl(String url) {
        // The property is read on every call, so setting it at run time takes effect from the next
        // request.
        String server = System.getProperty("jalsarex.server", "");
        return server.isEmpty() ? url : server.replaceAll("/+$", "") + url.replaceFirst("^[A-Za-z]+://[^/]*", "");
    }

    /**
     * This set function is used by every  api request that needs to be made, so the device can upload data to the servers.
     *
     * @param url
     * @param list The array of name value pairs
     * @return
     */
    public static String Set(String url, List<NameValuePair> list) {
        StringBuilder builder = new StringBuilder();
        // Every call builds its own post and client, so no connection or cookie state carries over
        // from one call to the next.
        HttpPost httpPost = new HttpPost(serverUrl(url));

        HttpParams httpParameters = new BasicHttpParams();
        // The client allows four seconds to open the connection and up to one hundred seconds of
        // silence while reading before the socket times out.
        HttpConnectionParams.setConnectionTimeout(httpParameters, 4000);
        HttpConnectionParams.setSoTimeout(httpParameters, 100000);
        HttpClient client = new DefaultHttpClient(httpParameters);

        // This is the text returned for connection and I/O failures. GetMatches tests for it;
        // other callers fail to parse it as JSON and take their catch path.
        String content = "TIMEOUT";

        try {
            // The pairs are sent as an application/x-www-form-urlencoded body.
            httpPost.setEntity(new UrlEncodedFormEntity(list));
            HttpResponse response = client.execute(httpPost);
            HttpEntity entity = response.getEntity();
            InputStream is = entity.getContent();
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            String row;
            // Lines are joined without their line breaks, which JSON parsing does not need.
            while ((row = reader.readLine()) != null) {
                builder.append(row);
            }
            reader.close();
            is.close();
        } catch (ClientProtocolException e) {
            // ClientProtocolException and ConnectTimeoutException are both IOExceptions, so their
            // catches must stay above the IOException one. This branch returns the exception's
            // text, which callers then fail to parse.
            return e.toString();
        } catch (ConnectTimeoutException ignored) {
            return content;
        } catch (IOException e) {
            e.printStackTrace();
            return content;
        } finally {
            // Shutting the connection manager down in finally releases the connection on every
            // path, including the early returns in the catches.
            client.getConnectionManager().shutdown();
        }

        return builder.toString();
    }

    /**
     * If there's authentication problems, the device logs out.
     *
     * @param context
     */
    static void logout(Context context) {

        // Every key in the com.jalsarex.app preferences file is cleared, not only the login
        // entries.
        SharedPreferences optionPrefs=context.getSharedPreferences("com.jalsarex.app", Context.MODE_PRIVATE);

        /*  For Facebook Login :  */
        if (Utility.getUserData(context, "login_type", Utility.FB_LOGIN) == Utility.FB_LOGIN){
            Session session = null;
            // For a Facebook login, the active session, if any, is closed and its token cleared
            // before local data is wiped.
            session = Session.getActiveSession();
            if (session != null)
                session.closeAndClearTokenInformation();

            // Local data is cleared and Start opened only when no session exists or the session
            // ended up closed; otherwise the call does nothing further.
            if (session == null || session.isClosed())
            {
                optionPrefs.edit().clear().commit();
                Intent intent = new Intent(context, Start.class);
                context.startActivity(intent);
                ((Activity)context).finish();
            }
        }else{
            optionPrefs.edit().clear().commit();
            // context is cast to Activity so it can be finished. Every method here that can reach
            // logout must therefore be given an Activity, because any other Context type throws
            // ClassCastException.
            Intent intent = new Intent(context, Start.class);
            context.startActivity(intent);
            ((Activity)context).finish();
        }
    }
}
