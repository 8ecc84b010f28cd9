/*
 * Stand-in for the game's server: the in-memory state, the seed data and one answer per path
 * (see GameServer, which serves them over HTTP). Each answer is built from what the app sent, in
 * the JSON shape HttpRequest parses; the comment above each method gives the rule behind each code.
 */
package com.jalsarex.stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class GameBackend {

    /** Game.java plays five questions a match (five stars, a 75 s budget of 15 s each). */
    static final int QUESTIONS_PER_MATCH = 5;
    static final String TUTORIAL_URL = "http://www.quiz-backend.example/tutorial";
    static final String BANNER_IMG = "http://assets.quiz-backend.example/hsg/images/banner/sponsor.png";

    static final class Account {
        String id, username, email, password, fb = "null", name, sex, type = "1", school = "", date;
        boolean confirmed = true, locked, tutorial;
        int score;
        final Set<String> favs = new LinkedHashSet<String>();
    }

    /** A region, province, commune, school or subcategory; parent: the id one level up. */
    static final class Place {
        final String id, name, parent, kind;
        Place(String id, String name, String parent, String kind) {
            this.id = id; this.name = name; this.parent = parent; this.kind = kind;
        }
    }

    static final class Question {
        String id, sub, text, tip, image, exact;
        String[] answers;
    }

    static final class Result {
        final int exact, wrong, ignored, left;
        String answers = "";
        boolean abandoned;
        Result(int exact, int wrong, int ignored, int left) {
            this.exact = exact; this.wrong = wrong; this.ignored = ignored; this.left = left;
        }
        int points() { return abandoned ? 0 : exact * 10 + left; }
    }

    static final class Match {
        String id, sub, p1, p2, date;
        Result r1, r2;
        boolean web;
        boolean has(String u) { return u.equals(p1) || u.equals(p2); }
        String other(String u) { return u.equals(p1) ? p2 : p1; }
        Result res(String u) { return u.equals(p1) ? r1 : u.equals(p2) ? r2 : null; }
        void set(String u, Result r) { if (u.equals(p1)) r1 = r; else r2 = r; }
        boolean done() { return r1 != null && r2 != null; }
    }

    static final class Test {
        String id, profId, name, teacher, school, sub, date;
        final Map<String, Result> done = new HashMap<String, Result>();
    }

    static final class Msg {
        String id, from, to, text, date;
        boolean seen;
    }

    /** The request form: a missing field reads as "", values are trimmed. */
    static final class Form {
        final Map<String, String> m;
        Form(Map<String, String> m) { this.m = m; }
        String get(String k) { String v = m.get(k); return v == null ? "" : v.trim(); }
        boolean has(String k) { return !get(k).isEmpty(); }
    }

    private final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
    private final Map<String, Place> regions = new LinkedHashMap<String, Place>();
    private final Map<String, Place> provinces = new LinkedHashMap<String, Place>();
    private final Map<String, Place> communes = new LinkedHashMap<String, Place>();
    private final Map<String, Place> schools = new LinkedHashMap<String, Place>();
    private final Map<String, String> cats = new LinkedHashMap<String, String>();
    private final Map<String, Place> subs = new LinkedHashMap<String, Place>();
    private final List<Question> questions = new ArrayList<Question>();
    private final Map<String, Match> matches = new LinkedHashMap<String, Match>();
    private final Map<String, Test> tests = new LinkedHashMap<String, Test>();
    private final List<Msg> msgs = new ArrayList<Msg>();
    private final List<String[]> extraGroups = new ArrayList<String[]>();
    private final List<String[]> extraItems = new ArrayList<String[]>();
    private final Map<String, String> pushTokens = new LinkedHashMap<String, String>();
    private final List<String> suggestions = new ArrayList<String>();
    /** The player waiting for a random opponent (rmatch4.asp); seeded with sara. */
    private String randomWaiting;
    /** The account last signed in through Facebook (setfbid2.asp): sendfbids.asp sends no user. */
    private String lastFbUser = "";
    private boolean update;
    private String bannerUrl = "", storeLink = "";
    private String matchBanner = BANNER_IMG;
    private int nextId = 1000;

    GameBackend() {
        seed();
    }

    // ---------------------------------------------------------------- API for GameServer

    synchronized void setUpdate(boolean available, String banner, String store) {
        update = available;
        bannerUrl = banner == null ? "" : banner;
        storeLink = store == null ? "" : store;
    }

    synchronized void setMatchBanner(String banner) {
        matchBanner = banner;
    }

    synchronized void clearExtras() {
        extraGroups.clear();
        extraItems.clear();
    }

    synchronized Map<String, String> pushTokens() {
        return new LinkedHashMap<String, String>(pushTokens);
    }

    synchronized List<String> suggestions() {
        return new ArrayList<String>(suggestions);
    }

    /** check_version: no hash_app is sent; the answer is what setUpdate gave (no update at start). */
    synchronized JSONObject versionCheck() {
        return o("code", "1000", "payload", o("has_available_update", update,
                "banner_url", bannerUrl, "google_play_url", storeLink));
    }

    /** The answer for /hsg/NAME.asp, or null for an unknown name. */
    synchronized JSONObject answer(String name, Map<String, String> form) {
        Form f = new Form(form);
        switch (name) {
            case "query_pg2": return "set".equals(f.get("app_action")) ? register(f) : login(f);
            case "home": return home(f);
            case "setfbid2": return fbLogin(f);
            case "setfbid3": return fbAccount(f);
            case "setfbfl2": return firstLogin(f);
            case "setuserfl": return userInfo(f);
            case "setschool": return setSchool(f);
            case "send_sugg": return suggest(f);
            case "schools": return schools(f);
            case "search": return search(f);
            case "statsview": return stats(f);
            case "faview": return favourites(f);
            case "favman": return favMan(f);
            case "contacts": return contacts(f);
            case "sendfbids": return fbFriends(f);
            case "chat": return chats(f);
            case "send_chat": return sendChat(f);
            case "del_chat": return delChat(f);
            case "howto": return tutorialDone(f);
            case "extra": return extra();
            case "achieview": return achievements(f);
            case "rankview": return ranking(f);
            case "catview": return categories();
            case "rmatch4": return randomMatch(f);
            case "challenge3": return challenge(f);
            case "play2": return play(f);
            case "playtest2": return playTest(f);
            case "endmatch2": return endMatch(f);
            case "endtest": return endTest(f);
            case "abandon": return abandon(f);
            case "matches3": return matchLists(f);
            case "setdevtok": return pushToken(f);
            default: return null;
        }
    }

    // ---------------------------------------------------------------- accounts

    /** The checks a new account passes first (register and Facebook new account); null when all pass. */
    private JSONObject newAccountError(String u, String p, String e) {
        if (u.isEmpty()) return code("1003");
        if (p.isEmpty()) return code("1004");
        if (e.isEmpty()) return code("1006");
        if (!validEmail(e)) return code("1007");
        if (byUsername(u) != null) return code("1005");
        if (byEmail(e) != null) return code("1008");
        return null;
    }

    /**
     * Register (query_pg2, app_action=set): 1003/1004/1006 username/password/e-mail empty,
     * 1007 e-mail not of the form a@b.c, 1005 username taken, 1008 e-mail taken, 1009 (server
     * error) for a username starting with "error"; else the account is made: 1012 (confirmation
     * e-mail sent, account unconfirmed) for an e-mail at confirm.example, 1010 (ready) otherwise.
     */
    private JSONObject register(Form f) {
        String u = f.get("username"), p = f.get("password"), e = f.get("email");
        JSONObject error = newAccountError(u, p, e);
        if (error != null) return error;
        if (u.toLowerCase().startsWith("error")) return code("1009");
        Account a = newAccount(u, e, p);
        a.confirmed = !domain(e).equals("confirm.example");
        return code(a.confirmed ? "1010" : "1012");
    }

    /**
     * Log in (query_pg2, app_action=get; "email" may be the e-mail or the username, since Start
     * logs in with the username right after registering): 1003/1004 e-mail/password empty, 1001
     * unknown e-mail, 1007 unknown and not an e-mail, 1002 wrong password, 1023 locked account,
     * 1011 unconfirmed account, 1000 with the account's fields.
     */
    private JSONObject login(Form f) {
        String e = f.get("email"), p = f.get("password");
        if (e.isEmpty()) return code("1003");
        if (p.isEmpty()) return code("1004");
        Account a = byEmail(e) != null ? byEmail(e) : byUsername(e);
        if (a == null) return code(validEmail(e) ? "1001" : "1007");
        if (!p.equals(a.password)) return code("1002");
        if (a.locked) return code("1023");
        if (!a.confirmed) return code("1011");
        return accountJson(a);
    }

    /** home.asp: 1001 unknown Utente; 1000 with level (from the score), contest, key, tutorial. */
    private JSONObject home(Form f) {
        Account a = acc(f.get("Utente"));
        if (a == null) return code("1001");
        int level = a.score < 500 ? 0 : a.score < 1000 ? 1 : a.score < 2000 ? 2 : 3;
        // partecipa: taking part in the contest needs a school
        return put(code("1000"), "livello", level, "partecipa", a.school.isEmpty() ? "0" : "1",
                "key", GameServer.md5("key" + a.id), "auth", GameServer.md5("auth" + a.id),
                "tutorial", TUTORIAL_URL);
    }

    /**
     * Facebook login (setfbid2): 1022 empty FBid; for an FBid linked to an account 1023 locked,
     * 1011 unconfirmed, else 1000 with the account's fields; for an unknown FBid 1013 when no
     * e-mail is sent, else 1012 (no account associated).
     */
    private JSONObject fbLogin(Form f) {
        String fb = f.get("FBid");
        if (fb.isEmpty() || fb.equals("null")) return code("1022");
        Account a = byFb(fb);
        if (a == null) return code(f.has("email") ? "1012" : "1013");
        if (a.locked) return code("1023");
        if (!a.confirmed) return code("1011");
        lastFbUser = a.id;
        return accountJson(a);
    }

    private JSONObject fbAccount(Form f) {
        String action = f.get("app_action");
        return action.equals("set") ? fbNewAccount(f) : action.equals("get") ? fbAssociate(f) : fbSetMail(f);
    }

    /**
     * New account for a Facebook id (setfbid3, app_action=set): 1003/1004/1006 username/password/
     * e-mail empty, 1007 bad e-mail, 1005 username taken, 1008 e-mail taken, 1022 empty FBid, 1012
     * FBid already linked, 1023 e-mail at locked.example; made: 1010 (to confirm) at
     * confirm.example, else 1000 with Username and Score.
     */
    private JSONObject fbNewAccount(Form f) {
        String u = f.get("username"), p = f.get("password"), e = f.get("email"), fb = f.get("FBid");
        JSONObject error = newAccountError(u, p, e);
        if (error != null) return error;
        if (fb.isEmpty()) return code("1022");
        if (byFb(fb) != null) return code("1012");
        if (domain(e).equals("locked.example")) return code("1023");
        Account a = newAccount(u, e, p);
        a.fb = fb;
        a.confirmed = !domain(e).equals("confirm.example");
        return a.confirmed ? put(code("1000"), "Username", u, "Score", a.score) : code("1010");
    }

    /**
     * Associate a Facebook id with an account (setfbid3, app_action=get): 1003/1004 e-mail/password
     * empty, 1007 bad e-mail, 1001 unknown e-mail, 1002 wrong password, 1023 locked, 1022 empty
     * FBid, 1012 FBid linked to another account, 1008 account linked to another FBid; linked:
     * 1011 when the account is unconfirmed, else 1000.
     */
    private JSONObject fbAssociate(Form f) {
        String e = f.get("email"), p = f.get("password"), fb = f.get("FBid");
        if (e.isEmpty()) return code("1003");
        if (p.isEmpty()) return code("1004");
        if (!validEmail(e)) return code("1007");
        Account a = byEmail(e);
        if (a == null) return code("1001");
        if (!p.equals(a.password)) return code("1002");
        if (a.locked) return code("1023");
        if (fb.isEmpty()) return code("1022");
        Account owner = byFb(fb);
        if (owner != null && owner != a) return code("1012");
        if (!a.fb.equals("null") && !a.fb.equals(fb)) return code("1008");
        a.fb = fb;
        return code(a.confirmed ? "1000" : "1011");
    }

    /**
     * E-mail for a Facebook id that has none (setfbid3, app_action=setmail): 1006 empty, 1007 bad,
     * 1008 taken, 1022 empty FBid, 1012 FBid already linked, 1023 at locked.example; else an
     * account without username (first login asks for one) is made: 1010 (to confirm) at
     * confirm.example, else 1000.
     */
    private JSONObject fbSetMail(Form f) {
        String e = f.get("email"), fb = f.get("FBid");
        if (e.isEmpty()) return code("1006");
        if (!validEmail(e)) return code("1007");
        if (byEmail(e) != null) return code("1008");
        if (fb.isEmpty()) return code("1022");
        if (byFb(fb) != null) return code("1012");
        if (domain(e).equals("locked.example")) return code("1023");
        Account a = newAccount("", e, "");
        a.fb = fb;
        a.confirmed = !domain(e).equals("confirm.example");
        return code(a.confirmed ? "1000" : "1010");
    }

    /**
     * Username at the first Facebook login (setfbfl2): 1051 empty Utente, 1052 empty Username,
     * 1054 unknown Utente, 1055 the account has a username already, 1053 taken, 1050 set.
     */
    private JSONObject firstLogin(Form f) {
        if (!f.has("Utente")) return code("1051");
        String u = f.get("Username");
        if (u.isEmpty()) return code("1052");
        Account a = acc(f.get("Utente"));
        if (a == null) return code("1054");
        if (!a.username.isEmpty()) return code("1055");
        if (byUsername(u) != null) return code("1053");
        a.username = u;
        return code("1050");
    }

    /** setuserfl: 1001 unknown Utente; 1000, name and sex stored (an empty one is left as it was). */
    private JSONObject userInfo(Form f) {
        Account a = acc(f.get("Utente"));
        if (a == null) return code("1001");
        if (f.has("Nome")) a.name = f.get("Nome");
        if (f.has("Sesso")) a.sex = f.get("Sesso");
        return code("1000");
    }

    /**
     * setschool: 1001 unknown Utente, 1002 unknown Scuola; stored (with name and sex): 1000 when
     * the account had no school, 1010 when it replaced one.
     */
    private JSONObject setSchool(Form f) {
        Account a = acc(f.get("Utente"));
        if (a == null) return code("1001");
        if (!schools.containsKey(f.get("Scuola"))) return code("1002");
        if (f.has("Nome")) a.name = f.get("Nome");
        if (f.has("Sesso")) a.sex = f.get("Sesso");
        boolean had = !a.school.isEmpty();
        a.school = f.get("Scuola");
        return code(had ? "1010" : "1000");
    }

    /**
     * send_sugg: 1001 empty Utente, 1002 unknown Utente, 1003 empty school name (Testo), 1004 empty
     * Comune, 1005 unknown Comune, 1000 stored.
     */
    private JSONObject suggest(Form f) {
        if (!f.has("Utente")) return code("1001");
        if (acc(f.get("Utente")) == null) return code("1002");
        if (!f.has("Testo")) return code("1003");
        if (!f.has("Comune")) return code("1004");
        if (!communes.containsKey(f.get("Comune"))) return code("1005");
        suggestions.add(f.get("Comune") + "|" + f.get("Testo"));
        return code("1000");
    }

    // ---------------------------------------------------------------- places and players

    /**
     * schools.asp, by the field sent: Regioni -> 1050 regions; Regione -> 1000 its provinces;
     * Provincia -> 1010 its communes; Comune -> 1020 its schools, or 1021 (no list: the app offers
     * "suggest your school") for a commune without schools; none of them -> 1000 all provinces.
     */
    private JSONObject schools(Form f) {
        JSONObject item;
        if (f.has("Regioni")) {
            item = o("code", "1050", "regioni", places(regions.values(), null, "Id_regione"));
        } else if (f.has("Regione") || !f.has("Provincia") && !f.has("Comune")) {
            JSONArray list = new JSONArray();
            for (Place p : provinces.values()) {
                if (!f.has("Regione") || p.parent.equals(f.get("Regione"))) {
                    list.put(o("Id_provincia", p.id, "Descrizione", p.name, "Regione", p.parent));
                }
            }
            item = o("code", "1000", "province", list);
        } else if (f.has("Provincia")) {
            item = o("code", "1010", "comuni", places(communes.values(), f.get("Provincia"), "Id_comune"));
        } else {
            JSONArray list = new JSONArray();
            for (Place s : schools.values()) {
                if (s.parent.equals(f.get("Comune"))) {
                    list.put(o("Id_scuola", s.id, "Descrizione", s.name, "Tipo_scuola", s.kind));
                }
            }
            item = list.length() > 0 ? o("code", "1020", "scuole", list) : o("code", "1021");
        }
        return put(code("1000"), "data", new JSONArray().put(item));
    }

    /**
     * search.asp: players (not the searcher) whose username or name contains Cerca (any case;
     * empty matches all), in the school Scuola, else the commune Comune, else the province
     * Provincia when given; hsg "1" marks the searcher's favourites. 1000 with data, 1001 none.
     */
    private JSONObject search(Form f) {
        String me = f.get("Utente"), text = f.get("Cerca").toLowerCase();
        Account self = acc(me);
        JSONArray data = new JSONArray();
        for (Account a : players()) {
            if (a.id.equals(me)) continue;
            if (!text.isEmpty() && !a.username.toLowerCase().contains(text)
                    && !a.name.toLowerCase().contains(text)) continue;
            if (!inArea(a, f.get("Scuola"), f.get("Comune"), f.get("Provincia"), "")) continue;
            data.put(o("utente", a.id, "username", a.username, "id", a.fb, "Nome", a.name,
                    "Sesso", a.sex, "hsg", self != null && self.favs.contains(a.id) ? "1" : "0"));
        }
        return put(code(data.length() > 0 ? "1000" : "1001"), "data", data);
    }

    /** statsview.asp: 1001 unknown Utente; 1000 with the figures of its matches and its ranks. */
    private JSONObject stats(Form f) {
        Account a = acc(f.get("Utente"));
        if (a == null) return code("1001");
        int[] s = figures(a);
        return put(code("1000"), "hsg", a.id, "username", a.username, "fb", a.fb, "sesso", a.sex,
                "giocate", s[0], "vinte", s[1], "pareggiate", s[2], "perse", s[3], "score", a.score,
                "score_max", s[6], "score_med", s[7], "score_min", s[8], "esatte", s[4],
                "sbagliate", s[5], "rank1", rank(a, ""), "rank2", rank(a, region(a.school)),
                "rank3", rank(a, a.school));
    }

    /** faview.asp: the favourites of Utente (1000; 1001 and no rows for none or an unknown one). */
    private JSONObject favourites(Form f) {
        Account me = acc(f.get("Utente"));
        JSONArray data = new JSONArray();
        if (me != null) {
            for (String id : me.favs) {
                Account a = accounts.get(id);
                data.put(o("utente", a.id, "username", a.username, "id", a.fb, "Sesso", a.sex,
                        "Nome", a.name, "Scuola", schoolName(a)));
            }
        }
        return put(code(data.length() > 0 ? "1000" : "1001"), "data", data);
    }

    /**
     * favman.asp: app_action=set -> 1040 (added, or already a favourite), app_action=del -> 1041
     * (removed, or was none); refused when Utente or Preferito is unknown or both are the same
     * player: 1042 for set, 1043 for del.
     */
    private JSONObject favMan(Form f) {
        boolean add = !"del".equals(f.get("app_action"));
        Account me = acc(f.get("Utente")), target = acc(f.get("Preferito"));
        if (me == null || target == null || me == target) return code(add ? "1042" : "1043");
        if (add) me.favs.add(target.id);
        else me.favs.remove(target.id);
        return code(add ? "1040" : "1041");
    }

    /**
     * contacts.asp: three sections, each with its code or code+1 when empty: 1010 preferiti (the
     * favourites of Utente), 1020 amicifb (players whose Facebook id is in FBFriendsIds), 1030
     * amiciscuola (players of the same school).
     */
    private JSONObject contacts(Form f) {
        Account me = acc(f.get("Utente"));
        List<Account> favs = new ArrayList<Account>(), fbs = new ArrayList<Account>(), mates = new ArrayList<Account>();
        Set<String> friendIds = fbFriendIds(f.get("FBFriendsIds")).keySet();
        for (Account a : players()) {
            if (me == null || a == me) continue;
            if (me.favs.contains(a.id)) favs.add(a);
            if (friendIds.contains(a.fb)) fbs.add(a);
            if (!me.school.isEmpty() && me.school.equals(a.school)) mates.add(a);
        }
        JSONArray data = new JSONArray().put(contactSection("1010", "preferiti", favs))
                .put(contactSection("1020", "amicifb", fbs)).put(contactSection("1030", "amiciscuola", mates));
        return put(code("1000"), "data", data);
    }

    private JSONObject contactSection(String code, String key, List<Account> list) {
        if (list.isEmpty()) return o("code", String.valueOf(Integer.parseInt(code) + 1));
        JSONArray rows = new JSONArray();
        for (Account a : list) {
            rows.put(o("hsg", a.id, "Username", a.username, "Fb", a.fb, "Sesso", a.sex,
                    "Nome", a.name, "Scuola", schoolName(a)));
        }
        return o("code", code, key, rows);
    }

    /**
     * sendfbids.asp: one row per Facebook friend in FBFriendsIds (the Graph me/friends answer, a
     * JSON array or comma-separated ids): hsg "1" when a player has that Facebook id; preferito
     * "1" when that player is a favourite of the account last signed in through Facebook (no
     * user is sent).
     */
    private JSONObject fbFriends(Form f) {
        Account me = accounts.get(lastFbUser);
        JSONArray data = new JSONArray();
        for (Map.Entry<String, String> friend : fbFriendIds(f.get("FBFriendsIds")).entrySet()) {
            Account a = byFb(friend.getKey());
            String name = !friend.getValue().isEmpty() ? friend.getValue() : a != null ? a.name : "";
            data.put(o("name", name, "id", friend.getKey(), "hsg", a != null ? "1" : "0",
                    "username", a != null ? a.username : "", "utente", a != null ? a.id : "",
                    "preferito", a != null && me != null && me.favs.contains(a.id) ? "1" : "0"));
        }
        return put(code("1000"), "data", data);
    }

    /**
     * rankview.asp: 1001 without data (the app's "try again") for an unknown Utente. With a filter
     * (idscuola, else idcomune, idprovincia, idregione) one section: 1090 ranksearch, the players
     * of that area. Else six sections in the app's index order: 1010 rank1 (Utente and its
     * favourites), 1020 rank2 (its school), 1030 rank3 (everyone), 1040 rank4 (its commune), 1050
     * rank5 (its province), 1060 rank6 (its region); an empty section has code+1. Score order.
     */
    private JSONObject ranking(Form f) {
        Account me = acc(f.get("Utente"));
        if (me == null) return code("1001");
        JSONArray data = new JSONArray();
        String sc = f.get("idscuola"), co = f.get("idcomune"), pr = f.get("idprovincia"), re = f.get("idregione");
        if (!(sc + co + pr + re).isEmpty()) {
            List<Account> list = new ArrayList<Account>();
            for (Account a : players()) if (inArea(a, sc, co, pr, re)) list.add(a);
            return put(code("1000"), "data", data.put(rankSection("1090", "ranksearch", list)));
        }
        List<Account> friends = new ArrayList<Account>(), school = new ArrayList<Account>(),
                all = players(), city = new ArrayList<Account>(), prov = new ArrayList<Account>(),
                reg = new ArrayList<Account>();
        for (Account a : all) {
            if (a == me || me.favs.contains(a.id)) friends.add(a);
            if (me.school.isEmpty()) continue;
            if (a.school.equals(me.school)) school.add(a);
            if (inArea(a, "", commune(me.school), "", "")) city.add(a);
            if (inArea(a, "", "", province(me.school), "")) prov.add(a);
            if (inArea(a, "", "", "", region(me.school))) reg.add(a);
        }
        data.put(rankSection("1010", "rank1", friends)).put(rankSection("1020", "rank2", school))
                .put(rankSection("1030", "rank3", all)).put(rankSection("1040", "rank4", city))
                .put(rankSection("1050", "rank5", prov)).put(rankSection("1060", "rank6", reg));
        return put(code("1000"), "data", data);
    }

    private JSONObject rankSection(String code, String key, List<Account> list) {
        if (list.isEmpty()) return o("code", String.valueOf(Integer.parseInt(code) + 1));
        List<Account> sorted = new ArrayList<Account>(list);
        Collections.sort(sorted, (x, y) -> y.score - x.score);
        JSONArray rows = new JSONArray();
        for (Account a : sorted) {
            rows.put(o("hsg", a.id, "Score", a.score, "Fb", a.fb, "Scuola", schoolName(a),
                    "Username", a.username, "Nome", a.name, "Sesso", a.sex));
        }
        return o("code", code, key, rows);
    }

    /** achieview.asp: 1001 unknown Utente; 1000, each achievement reached by its rule. */
    private JSONObject achievements(Form f) {
        Account a = acc(f.get("Utente"));
        if (a == null) return code("1001");
        int[] s = figures(a);
        boolean[] reached = {s[0] + s[9] > 0, s[1] > 0, a.tutorial};
        String[][] list = {
                {"1", "Prima partita", "Gioca la tua prima partita", "10"},
                {"2", "Prima vittoria", "Vinci una sfida", "20"},
                {"3", "Studente modello", "Completa il tutorial", "5"}};
        JSONArray data = new JSONArray();
        for (int i = 0; i < list.length; i++) {
            data.put(o("Id_obiettivi", list[i][0], "Titolo", list[i][1], "Descrizione", list[i][2],
                    "Score", list[i][3], "Raggiunto", reached[i] ? "1" : "0",
                    "Quando", reached[i] ? today() : ""));
        }
        return put(code("1000"), "data", data);
    }

    /** extra.asp: 1000, the groups with their items (subcode 1000, or 1001 for a group without). */
    private JSONObject extra() {
        JSONArray data = new JSONArray();
        for (String[] g : extraGroups) {
            JSONArray items = new JSONArray();
            for (String[] it : extraItems) {
                if (it[0].equals(g[0])) items.put(o("Titolo", it[1], "Descrizione", it[2], "Link", it[3]));
            }
            data.put(o("Id_extra", g[0], "Titolo", g[1], "Descrizione", g[2], "Immagine", g[3],
                    "subcode", items.length() > 0 ? "1000" : "1001", "contenuti", items));
        }
        return put(code("1000"), "data", data);
    }

    // ---------------------------------------------------------------- chats

    /**
     * chat.asp: 1001 unknown Io; 1000, one conversation per player Io exchanged messages with
     * (latest first), each code 1010 with its messages (chi "io" for Io's own); Io's incoming
     * messages are then marked seen.
     */
    private JSONObject chats(Form f) {
        Account me = acc(f.get("Io"));
        if (me == null) return put(code("1001"), "data", new JSONArray());
        Map<String, JSONArray> byPeer = new LinkedHashMap<String, JSONArray>();
        for (int i = msgs.size() - 1; i >= 0; i--) {
            Msg m = msgs.get(i);
            if (m.from.equals(me.id) || m.to.equals(me.id)) {
                byPeer.putIfAbsent(m.from.equals(me.id) ? m.to : m.from, new JSONArray());
            }
        }
        for (Msg m : msgs) {
            String peer = m.from.equals(me.id) ? m.to : m.to.equals(me.id) ? m.from : null;
            if (peer == null) continue;
            byPeer.get(peer).put(o("chi", m.from.equals(me.id) ? "io" : "tu", "visto", m.seen ? "1" : "0",
                    "testo", m.text, "data", m.date));
        }
        JSONArray data = new JSONArray();
        for (Map.Entry<String, JSONArray> c : byPeer.entrySet()) {
            Account you = accounts.get(c.getKey());
            String id = me.id.compareTo(you.id) < 0 ? me.id + "-" + you.id : you.id + "-" + me.id;
            data.put(player(player(o("idchat", id, "code", "1010", "scuola", schoolName(you),
                    "messaggi", c.getValue()), "io", me, true), "tu", you, true));
        }
        for (Msg m : msgs) if (m.to.equals(me.id)) m.seen = true;
        return put(code("1000"), "data", data);
    }

    /**
     * send_chat.asp: refused with 1001 for an empty Testo, 1002 when Io or Tu is unknown or they
     * are the same player; else stored, 1000.
     */
    private JSONObject sendChat(Form f) {
        if (!f.has("Testo")) return code("1001");
        Account me = acc(f.get("Io")), you = acc(f.get("Tu"));
        if (me == null || you == null || me == you) return code("1002");
        Msg m = new Msg();
        m.id = newId(); m.from = me.id; m.to = you.id; m.text = f.get("Testo"); m.date = now();
        msgs.add(m);
        return code("1000");
    }

    /**
     * del_chat.asp: deletes the conversation between Io and Tu (or only message Idmsg of it);
     * 1010 when something was deleted, refused with 1011 when there was nothing to delete.
     */
    private JSONObject delChat(Form f) {
        String me = f.get("Io"), you = f.get("Tu"), only = f.get("Idmsg");
        boolean deleted = false;
        for (int i = msgs.size() - 1; i >= 0; i--) {
            Msg m = msgs.get(i);
            boolean pair = m.from.equals(me) && m.to.equals(you) || m.from.equals(you) && m.to.equals(me);
            if (pair && (only.isEmpty() || only.equals(m.id))) {
                msgs.remove(i);
                deleted = true;
            }
        }
        return code(deleted ? "1010" : "1011");
    }

    /** howto.asp: 1001 unknown Utente; 1000, tutorial done (see the achievements). */
    private JSONObject tutorialDone(Form f) {
        Account a = acc(f.get("Utente"));
        if (a == null) return code("1001");
        a.tutorial = true;
        return code("1000");
    }

    /** setdevtok.asp: 1001 for an empty regId; else Utente -> regId stored (see pushTokens()), 1000. */
    private JSONObject pushToken(Form f) {
        if (!f.has("regId")) return code("1001");
        pushTokens.put(f.get("Utente"), f.get("regId"));
        return code("1000");
    }

    // ---------------------------------------------------------------- subjects and matches

    /** catview.asp: the categories (subjects) with their subcategories, 1000. */
    private JSONObject categories() {
        JSONArray list = new JSONArray();
        for (Map.Entry<String, String> c : cats.entrySet()) {
            list.put(o("Id_categoria", c.getKey(), "Descrizione", c.getValue(),
                    "sottocategorie", places(subs.values(), c.getKey(), "Id_sottocategoria")));
        }
        return put(code("1000"), "data", new JSONArray().put(o("code", "1000", "categoria", list)));
    }

    /**
     * rmatch4.asp (only Utente is sent): 1001 unknown Utente. One player at a time waits for a
     * random opponent (seeded: sara). Nobody waiting, or Utente itself -> Utente waits, 1010;
     * Utente has an unfinished match with the waiting player -> 1011; else a match with the
     * waiting player in the next subcategory in turn, 1000 with its questions.
     */
    private JSONObject randomMatch(Form f) {
        Account me = acc(f.get("Utente"));
        if (me == null) return code("1001");
        if (randomWaiting == null || randomWaiting.equals(me.id)) {
            randomWaiting = me.id;
            return code("1010");
        }
        if (openMatch(me.id, randomWaiting) != null) return code("1011");
        List<String> subIds = new ArrayList<String>(subs.keySet());
        Match m = newMatch(me.id, randomWaiting, subIds.get(matches.size() % subIds.size()));
        randomWaiting = null;
        return matchJson(m, me, true);
    }

    /**
     * challenge3.asp: 1001 when Io or Tu is unknown, they are the same player, or Sottocategoria is
     * unknown; 1011 (the limit is one unfinished match per pair) when Io and Tu have one; else a
     * new match, 1000 with its questions.
     */
    private JSONObject challenge(Form f) {
        Account me = acc(f.get("Io")), you = acc(f.get("Tu"));
        if (me == null || you == null || me == you || !subs.containsKey(f.get("Sottocategoria"))) {
            return code("1001");
        }
        if (openMatch(me.id, you.id) != null) return code("1011");
        return matchJson(newMatch(me.id, you.id, f.get("Sottocategoria")), me, true);
    }

    /**
     * play2.asp: 1001 unknown match or Utente not in it; 1007 for a match that must be finished
     * on the website (seeded match 804); 1006 when Utente has played it already; else 1000.
     */
    private JSONObject play(Form f) {
        Match m = matches.get(f.get("Id_match"));
        Account me = acc(f.get("Utente"));
        if (m == null || me == null || !m.has(me.id)) return code("1001");
        if (m.web) return code("1007");
        if (m.res(me.id) != null) return code("1006");
        return matchJson(m, me, true);
    }

    /**
     * playtest2.asp: 1001 unknown test or Utente not in the test's school; 1006 done already;
     * else 1000 with the test's questions.
     */
    private JSONObject playTest(Form f) {
        Test t = tests.get(f.get("Id_test"));
        Account me = acc(f.get("Utente"));
        if (t == null || me == null || !me.school.equals(t.school)) return code("1001");
        if (t.done.containsKey(me.id)) return code("1006");
        Account prof = accounts.get(t.teacher);
        JSONObject j = put(code("1000"), "idtest", t.id, "idtestdocente", t.profId,
                "nometestdocente", t.name, "usernametu", prof.username, "bannerid", "1",
                "bannernome", "Sponsor", "bannerurl", "http://www.quiz-backend.example/sponsor",
                "bannerimg", BANNER_IMG, "data", questionsJson(t.sub, true));
        return player(player(j, "io", me, true), "tu", prof, true);
    }

    /**
     * endmatch2.asp: 1001 unknown match, Utente not in it, or played already. The result is
     * stored and its points (10 a correct answer + seconds left) added to the score; 1000 (with
     * punteggio) while the opponent has not played, else 1010 with both results: more correct
     * answers win, then more time left, else a draw (esito 1 won, 2 lost, 3 draw, 4 won and 5
     * lost by abandonment). Both carry the banner image that setMatchBanner gave.
     */
    private JSONObject endMatch(Form f) {
        Match m = matches.get(f.get("Id_match"));
        Account me = acc(f.get("Utente"));
        if (m == null || me == null || !m.has(me.id) || m.res(me.id) != null) return code("1001");
        Result r = result(f);
        m.set(me.id, r);
        me.score += r.points();
        if (!m.done()) return put(code("1000"), "punteggio", r.points(), "bannerimg", matchBanner);
        Account you = accounts.get(m.other(me.id));
        Result y = m.res(you.id);
        int esito = outcome(m, me.id);
        return put(code("1010"), "io", me.id, "Esatte_io", r.exact, "Errate_io", r.wrong,
                "Ignorate_io", r.ignored, "Trimasto_io", r.left, "Score_io", me.score,
                "Punteggio_io", r.points(), "Timpiegato_io", 75 - r.left, "tu", you.id,
                "Esatte_tu", y.exact, "Errate_tu", y.wrong, "Ignorate_tu", y.ignored,
                "Trimasto_tu", y.left, "Score_tu", you.score, "Punteggio_tu", y.points(),
                "Timpiegato_tu", 75 - y.left, "chihavinto", whoWon(esito), "esito", esito,
                "bannerimg", matchBanner);
    }

    /**
     * endtest.asp: 1001 unknown test, Utente not in its school, or done already; else stored,
     * 1000 with punteggio and esito 1 (passed: at least half of the answers correct) or 0.
     */
    private JSONObject endTest(Form f) {
        Test t = tests.get(f.get("Id_test"));
        Account me = acc(f.get("Utente"));
        if (t == null || me == null || !me.school.equals(t.school) || t.done.containsKey(me.id)) {
            return code("1001");
        }
        Result r = result(f);
        t.done.put(me.id, r);
        me.score += r.points();
        return put(code("1000"), "punteggio", r.points(), "esito", passed(t, r) ? "1" : "0");
    }

    /**
     * abandon.asp: 1001 unknown match, Utente not in it, or played already; else 1000: Utente
     * loses by abandonment (esito 5) and an opponent who has not played wins by it (esito 4).
     */
    private JSONObject abandon(Form f) {
        Match m = matches.get(f.get("Id_match"));
        Account me = acc(f.get("Utente"));
        if (m == null || me == null || !m.has(me.id) || m.res(me.id) != null) return code("1001");
        Result r = new Result(0, 0, QUESTIONS_PER_MATCH, 0);
        r.abandoned = true;
        m.set(me.id, r);
        String you = m.other(me.id);
        if (m.res(you) == null) m.set(you, new Result(0, 0, 0, 0));
        return code("1000");
    }

    /**
     * matches3.asp: five sections for Utente, in the order GetMatches returns them and Home's
     * refreshMatchList reads them by index (it shows them as waiting, pending tests, pending
     * challenges, completed tests, completed challenges): 1010 matches (both played; newest
     * first), 1040 matchesinattesa (Utente played, the opponent not yet), 1050 matchesdagiocare
     * (Utente has not played), 1080 testdafare (tests of Utente's school not done), 1090
     * testcompletati; an empty section has code+1 (an unknown Utente gets five empty ones).
     */
    private JSONObject matchLists(Form f) {
        String me = f.get("Utente");
        JSONArray played = new JSONArray(), waiting = new JSONArray(), toPlay = new JSONArray(),
                testsToDo = new JSONArray(), testsDone = new JSONArray();
        List<Match> all = new ArrayList<Match>(matches.values());
        Collections.reverse(all);
        for (Match m : acc(me) == null ? new ArrayList<Match>() : all) {
            if (!m.has(me)) continue;
            (m.done() ? played : m.res(me) != null ? waiting : toPlay).put(matchRow(m, me));
        }
        Account a = acc(me);
        for (Test t : tests.values()) {
            if (a == null || !a.school.equals(t.school)) continue;
            (t.done.containsKey(me) ? testsDone : testsToDo).put(testRow(t, a));
        }
        JSONArray data = new JSONArray().put(section("1010", "matches", played))
                .put(section("1040", "matchesinattesa", waiting)).put(section("1050", "matchesdagiocare", toPlay))
                .put(section("1080", "testdafare", testsToDo)).put(section("1090", "testcompletati", testsDone));
        return put(code("1000"), "data", data);
    }

    private static JSONObject section(String code, String key, JSONArray rows) {
        return rows.length() == 0 ? o("code", String.valueOf(Integer.parseInt(code) + 1)) : o("code", code, key, rows);
    }

    private JSONObject matchRow(Match m, String me) {
        Account a = accounts.get(me), you = accounts.get(m.other(me));
        Result r = m.res(me), y = m.res(you.id);
        int esito = m.done() ? outcome(m, me) : 0;
        JSONObject j = o("idmatch", m.id, "esito", esito, "chihavinto", m.done() ? whoWon(esito) : "inattesa",
                "data", m.date, "scuola", schoolName(you));
        subject(j, m.sub);
        resultFields(j, "io", r);
        resultFields(j, "tu", y);
        return player(player(j, "io", a, true), "tu", you, true);
    }

    private JSONObject testRow(Test t, Account me) {
        Result r = t.done.get(me.id);
        JSONObject j = o("idtest", t.id, "idtestdocente", t.profId, "nometestdocente", t.name,
                "esito", r != null && passed(t, r) ? "1" : "0", "data", t.date, "scuola", schoolName(me));
        resultFields(j, "io", r);
        return player(player(j, "io", me, true), "tu", accounts.get(t.teacher), true);
    }

    private static void resultFields(JSONObject j, String who, Result r) {
        put(j, "esatte" + who, r == null ? 0 : r.exact, "errate" + who, r == null ? 0 : r.wrong,
                "ignorate" + who, r == null ? 0 : r.ignored, "trimasto" + who, r == null ? 0 : r.left,
                "timpiegato" + who, r == null ? 0 : 75 - r.left);
    }

    /** A match's header (both players, subject, sponsor banner) and its questions. */
    private JSONObject matchJson(Match m, Account me, boolean tips) {
        JSONObject j = put(code("1000"), "idmatch", m.id, "bannerid", "1", "bannernome", "Sponsor",
                "bannerurl", "http://www.quiz-backend.example/sponsor", "bannerimg", BANNER_IMG,
                "data", questionsJson(m.sub, tips));
        subject(j, m.sub);
        return player(player(j, "io", me, false), "tu", accounts.get(m.other(me.id)), false);
    }

    private void subject(JSONObject j, String sub) {
        Place s = subs.get(sub);
        put(j, "idcategoria", s.parent, "categoria", cats.get(s.parent), "idsottocategoria", s.id,
                "sottocategoria", s.name);
    }

    private JSONArray questionsJson(String sub, boolean tips) {
        JSONArray list = new JSONArray();
        for (Question q : questions) {
            if (!q.sub.equals(sub) || list.length() == QUESTIONS_PER_MATCH) continue;
            list.put(o("Id_domanda", q.id, "Domanda", q.text, "Difficolta", "1",
                    "Sottocategoria", subs.get(sub).name, "Risp1", q.answers[0], "Risp2", q.answers[1],
                    "Risp3", q.answers[2], "Risp4", q.answers[3], "Risp5", q.answers[4],
                    "Esatta", q.exact, "Commento", tips ? q.tip : "", "Immagine1", q.image,
                    "Tempo1", "4", "Immagine2", "", "Tempo2", "0", "Tempocommento", "3"));
        }
        return list;
    }

    private Match newMatch(String p1, String p2, String sub) {
        Match m = new Match();
        m.id = newId(); m.p1 = p1; m.p2 = p2; m.sub = sub; m.date = now();
        matches.put(m.id, m);
        return m;
    }

    private Match openMatch(String a, String b) {
        for (Match m : matches.values()) {
            if (m.has(a) && m.has(b) && !m.done()) return m;
        }
        return null;
    }

    private static Result result(Form f) {
        Result r = new Result(num(f.get("n_esatte")), num(f.get("n_errate")), num(f.get("n_ignorate")),
                num(f.get("t_rimasto")));
        r.answers = f.get("risposte");
        return r;
    }

    /** 1 won, 2 lost, 3 draw, 4 won and 5 lost by abandonment, for player u of a finished match. */
    private static int outcome(Match m, String u) {
        Result r = m.res(u), y = m.res(m.other(u));
        if (r.abandoned) return 5;
        if (y.abandoned) return 4;
        int c = r.exact != y.exact ? r.exact - y.exact : r.left - y.left;
        return c > 0 ? 1 : c < 0 ? 2 : 3;
    }

    private static String whoWon(int esito) {
        return esito == 1 || esito == 4 ? "io" : esito == 2 || esito == 5 ? "tu" : "pari";
    }

    private boolean passed(Test t, Result r) {
        int n = 0;
        for (Question q : questions) if (q.sub.equals(t.sub)) n++;
        return r.exact * 2 >= Math.min(n, QUESTIONS_PER_MATCH);
    }

    // ---------------------------------------------------------------- helpers

    /**
     * {played (finished matches), won, drawn, lost, correct, wrong, best, average and worst points
     * of finished matches, matches played by the player but not finished}.
     */
    private int[] figures(Account a) {
        int[] s = new int[10];
        List<Integer> points = new ArrayList<Integer>();
        for (Match m : matches.values()) {
            Result r = m.has(a.id) ? m.res(a.id) : null;
            if (r == null) continue;
            s[4] += r.exact;
            s[5] += r.wrong;
            if (!m.done()) {
                s[9]++;
                continue;
            }
            s[0]++;
            int o = outcome(m, a.id);
            s[o == 1 || o == 4 ? 1 : o == 3 ? 2 : 3]++;
            points.add(r.points());
        }
        if (!points.isEmpty()) {
            int sum = 0;
            s[8] = Integer.MAX_VALUE;
            for (int p : points) {
                s[6] = Math.max(s[6], p);
                s[8] = Math.min(s[8], p);
                sum += p;
            }
            s[7] = sum / points.size();
        }
        return s;
    }

    /** Position of a among the players of the school or region given ("" for everyone), or 0. */
    private String rank(Account a, String area) {
        if (area == null) return "0";
        int pos = 1;
        for (Account b : players()) {
            boolean in = area.isEmpty() || area.equals(b.school) || area.equals(region(b.school));
            if (in && b.score > a.score) pos++;
        }
        return String.valueOf(pos);
    }

    /** Confirmed, unlocked accounts with a username, in id order. */
    private List<Account> players() {
        List<Account> list = new ArrayList<Account>();
        for (Account a : accounts.values()) {
            if (a.confirmed && !a.locked && !a.username.isEmpty()) list.add(a);
        }
        return list;
    }

    /** Whether a's school is the school given, else in the commune, province or region given. */
    private boolean inArea(Account a, String school, String commune, String province, String region) {
        if (!school.isEmpty()) return school.equals(a.school);
        if (!commune.isEmpty()) return commune.equals(commune(a.school));
        if (!province.isEmpty()) return province.equals(province(a.school));
        if (!region.isEmpty()) return region.equals(region(a.school));
        return true;
    }

    private String commune(String school) {
        Place s = schools.get(school);
        return s == null ? null : s.parent;
    }

    private String province(String school) {
        String c = commune(school);
        return c == null ? null : communes.get(c).parent;
    }

    private String region(String school) {
        String p = province(school);
        return p == null ? null : provinces.get(p).parent;
    }

    private String schoolName(Account a) {
        Place s = schools.get(a.school);
        return s == null ? "" : s.name;
    }

    private static String name(Map<String, Place> map, String id) {
        Place p = id == null ? null : map.get(id);
        return p == null ? "" : p.name;
    }

    private static JSONArray places(Iterable<Place> list, String parent, String idKey) {
        JSONArray rows = new JSONArray();
        for (Place p : list) {
            if (parent == null || p.parent.equals(parent)) rows.put(o(idKey, p.id, "Descrizione", p.name));
        }
        return rows;
    }

    /** Adds a player's fields with the suffix who ("io"/"tu"): id, username, fb, sex (and name). */
    private static JSONObject player(JSONObject j, String who, Account a, boolean withName) {
        put(j, who, a.id, "username" + who, a.username, "fb" + who, a.fb, "sesso" + who, a.sex);
        return withName ? put(j, "nome" + who, a.name) : j;
    }

    /** The account fields that LoginTask and FBLogin store, with code 1000. */
    private JSONObject accountJson(Account a) {
        int[] s = figures(a);
        String c = commune(a.school), p = province(a.school), r = region(a.school);
        return put(code("1000"), "Id_utente", a.id, "Fb", a.fb, "PrimoLogin", a.username.isEmpty() ? "0" : "1",
                "Tipo_utente", a.type, "Confermato", a.confirmed ? "1" : "0", "Nome", a.name,
                "Email", a.email, "Sesso", a.sex, "Username", a.username, "Score", a.score,
                "Lingua", "it", "Data", a.date, "DataNascita", "", "Comune_residenza", c,
                "Nome_comune", name(communes, c), "Provincia", p, "Nome_provincia", name(provinces, p),
                "Regione", r, "Nome_regione", name(regions, r), "Telefono", "", "Scuola", a.school,
                "Nome_scuola", schoolName(a), "Classe", "", "Sezione", "", "Giocate", s[0],
                "Vinte", s[1], "Pareggiate", s[2], "Perse", s[3], "Esatte", s[4], "Sbagliate", s[5],
                "Score_max", s[6], "Score_med", s[7], "Score_min", s[8]);
    }

    /** Facebook id -> name from the Graph me/friends answer ({"data":[{id,name}]}, an array, or "id,id"). */
    private static Map<String, String> fbFriendIds(String raw) {
        Map<String, String> ids = new LinkedHashMap<String, String>();
        if (raw.isEmpty() || raw.equals("null")) return ids;
        try {
            JSONArray list = raw.startsWith("[") ? new JSONArray(raw) : new JSONObject(raw).optJSONArray("data");
            for (int i = 0; list != null && i < list.length(); i++) {
                JSONObject fr = list.optJSONObject(i);
                if (fr == null) ids.put(list.optString(i), "");
                else ids.put(fr.optString("id"), fr.optString("name"));
            }
        } catch (Exception notJson) {
            for (String id : raw.split("[,;\\s]+")) if (!id.isEmpty()) ids.put(id, "");
        }
        return ids;
    }

    private Account acc(String id) { return id == null ? null : accounts.get(id); }

    private Account byUsername(String u) {
        for (Account a : accounts.values()) {
            if (!u.isEmpty() && a.username.equalsIgnoreCase(u)) return a;
        }
        return null;
    }

    private Account byEmail(String e) {
        for (Account a : accounts.values()) if (a.email.equalsIgnoreCase(e)) return a;
        return null;
    }

    private Account byFb(String fb) {
        for (Account a : accounts.values()) if (!fb.isEmpty() && a.fb.equals(fb)) return a;
        return null;
    }

    private Account newAccount(String username, String email, String password) {
        Account a = new Account();
        a.id = newId(); a.username = username; a.email = email; a.password = password;
        a.name = username; a.sex = ""; a.date = now();
        accounts.put(a.id, a);
        return a;
    }

    private String newId() { return String.valueOf(nextId++); }

    private static boolean validEmail(String e) { return e.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"); }

    private static String domain(String e) { return e.substring(e.indexOf('@') + 1).toLowerCase(); }

    private static int num(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String now() { return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()); }

    private static String today() { return new SimpleDateFormat("yyyy-MM-dd").format(new Date()); }

    static JSONObject code(String code) { return o("android", "1", "code", code); }

    /** A JSON object from key, value pairs; values other than JSON and booleans go as strings. */
    static JSONObject o(Object... kv) { return put(new JSONObject(), kv); }

    static JSONObject put(JSONObject j, Object... kv) {
        try {
            for (int i = 0; i + 1 < kv.length; i += 2) {
                Object v = kv[i + 1];
                boolean raw = v instanceof JSONObject || v instanceof JSONArray || v instanceof Boolean;
                j.put((String) kv[i], raw ? v : v == null ? "" : String.valueOf(v));
            }
            return j;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- seed data

    private void seed() {
        place(regions, "11", "Lazio", "", "");
        place(regions, "12", "Lombardia", "", "");
        place(provinces, "21", "Roma", "11", "");
        place(provinces, "22", "Latina", "11", "");
        place(provinces, "23", "Milano", "12", "");
        place(communes, "41", "Roma", "21", "");
        place(communes, "42", "Fiumicino", "21", ""); // no schools: "suggest your school"
        place(communes, "43", "Latina", "22", "");
        place(communes, "44", "Milano", "23", "");
        place(schools, "51", "Liceo Classico Virgilio", "41", "Liceo classico");
        place(schools, "52", "ITIS Galileo Galilei", "41", "Istituto tecnico");
        place(schools, "53", "Liceo Scientifico Majorana", "43", "Liceo scientifico");
        place(schools, "54", "Liceo Scientifico Volta", "44", "Liceo scientifico");

        Account mario = account("301", "mario", "mario.rossi@example.com", "mario123", "null", "Mario Rossi", "m", "51", 420);
        Account giulia = account("302", "giulia", "giulia.bianchi@example.com", "giulia123", "100000000000302", "Giulia Bianchi", "f", "51", 780);
        account("303", "luca", "luca.verdi@example.com", "luca123", "100000000000303", "Luca Verdi", "m", "52", 0).confirmed = false;
        account("304", "anna", "anna.neri@example.com", "anna123", "100000000000304", "Anna Neri", "f", "54", 300).locked = true;
        account("305", "", "paolo.gallo@example.com", "", "100000000000305", "Paolo Gallo", "m", "", 0);
        account("306", "sara", "sara.gialli@example.com", "sara123", "null", "Sara Gialli", "f", "54", 1500);
        account("307", "marco", "marco.blu@example.com", "marco123", "null", "Marco Blu", "m", "52", 250);
        account("308", "prof.ferri", "laura.ferri@example.com", "ferri123", "null", "Laura Ferri", "f", "51", 0).type = "2";
        mario.favs.add("302");
        giulia.favs.add("301");
        randomWaiting = "306";

        cats.put("1", "Storia");
        cats.put("2", "Scienze");
        cats.put("3", "Matematica");
        place(subs, "61", "Storia Antica", "1", "");
        place(subs, "62", "Storia Moderna", "1", "");
        place(subs, "63", "Biologia", "2", "");
        place(subs, "64", "Aritmetica", "3", "");
        String[] qs = {
                "61|In che anno fu fondata Roma, secondo la tradizione?|753 a.C.|509 a.C.|44 a.C.|476 d.C.||1|Secondo la leggenda la fond\u00f2 Romolo.|",
                "61|Chi fu il primo imperatore romano?|Giulio Cesare|Augusto|Nerone|Traiano||2||",
                "61|Quale monumento \u00e8 nella foto?|Partenone|Colosseo|Pantheon|Arena di Verona||2|L'Anfiteatro Flavio fu inaugurato nell'80 d.C.|http://assets.quiz-backend.example/hsg/images/domande/colosseo.jpg",
                "61|Quale civilt\u00e0 costru\u00ec le piramidi di Giza?|Egizia|Greca|Romana|Fenicia|Persiana|1||",
                "61|Dove si svolgevano le antiche Olimpiadi?|Atene|Sparta|Olimpia|Corinto|Tebe|3||",
                "62|In che anno Colombo arriv\u00f2 in America?|1492|1515|1453|1521||1||",
                "62|Chi guid\u00f2 la spedizione dei Mille?|Cavour|Mazzini|Garibaldi|Vittorio Emanuele II||3||",
                "62|In che anno inizi\u00f2 la Rivoluzione francese?|1789|1815|1848|1776||1|Con la presa della Bastiglia.|",
                "62|Chi scrisse le 95 tesi?|Calvino|Lutero|Erasmo|Zwingli||2||",
                "62|In che anno fu proclamato il Regno d'Italia?|1848|1861|1870|1918||2||",
                "63|Qual \u00e8 l'unit\u00e0 fondamentale degli esseri viventi?|Atomo|Cellula|Tessuto|Organo||2||",
                "63|Dove avviene la fotosintesi?|Mitocondri|Nucleo|Cloroplasti|Ribosomi||3|Nei cloroplasti, grazie alla clorofilla.|",
                "63|Quanti cromosomi ha una cellula umana?|23|46|44|48||2||",
                "63|Chi formul\u00f2 la teoria dell'evoluzione per selezione naturale?|Mendel|Darwin|Lamarck|Pasteur||2||",
                "63|Quale organo pompa il sangue?|Fegato|Polmone|Cuore|Rene||3||",
                "64|Quanto fa 7 x 8?|54|56|64|48|58|2||",
                "64|Quanto fa 144 : 12?|11|12|13|14||2||",
                "64|Quanto fa 2 elevato alla 10?|512|1000|1024|2048||3|2 alla 10 fa 1024.|",
                "64|Qual \u00e8 il minimo comune multiplo di 4 e 6?|12|24|6|2||1||",
                "64|Quanto fa il 25% di 80?|15|20|25|40||2||"};
        for (String line : qs) {
            String[] p = line.split("\\|", -1);
            Question q = new Question();
            q.id = String.valueOf(101 + questions.size()); q.sub = p[0]; q.text = p[1];
            q.answers = new String[]{p[2], p[3], p[4], p[5], p[6]}; q.exact = p[7]; q.tip = p[8]; q.image = p[9];
            questions.add(q);
        }

        seedMatch("801", "301", "302", "61", new Result(4, 1, 0, 40), new Result(3, 2, 0, 35), false); // mario won
        seedMatch("802", "302", "301", "63", new Result(3, 1, 1, 30), null, false); // mario to play
        seedMatch("803", "301", "307", "64", new Result(2, 2, 1, 20), null, false); // mario waits for marco
        seedMatch("804", "302", "301", "62", new Result(5, 0, 0, 50), null, true);  // website only
        seedTest("901", "31", "Verifica di Storia Antica", "61", null);
        seedTest("902", "32", "Verifica di Biologia", "63", new Result(4, 1, 0, 45)); // done by mario

        seedMsg("302", "301", "Ciao Mario, pronto per la rivincita?", true);
        seedMsg("301", "302", "Certo! Scegli tu la materia.", false);

        extraGroups.add(new String[]{"1", "Video lezioni", "Ripassa con i video",
                "http://assets.quiz-backend.example/hsg/images/extra/video.png"});
        extraGroups.add(new String[]{"2", "Libri consigliati", "Letture per prepararsi",
                "http://assets.quiz-backend.example/hsg/images/extra/libri.png"});
        extraItems.add(new String[]{"1", "Storia antica in 10 minuti", "Video", "http://video.quiz-backend.example/storia-antica"});
        extraItems.add(new String[]{"1", "La cellula", "Video", "http://video.quiz-backend.example/cellula"});
        extraItems.add(new String[]{"2", "Manuale di aritmetica", "PDF", "http://books.quiz-backend.example/aritmetica.pdf"});
    }

    private static void place(Map<String, Place> map, String id, String name, String parent, String kind) {
        map.put(id, new Place(id, name, parent, kind));
    }

    private Account account(String id, String user, String email, String pw, String fb, String name,
                            String sex, String school, int score) {
        Account a = new Account();
        a.id = id; a.username = user; a.email = email; a.password = pw; a.fb = fb;
        a.name = name; a.sex = sex; a.school = school; a.score = score; a.date = "2015-09-14 08:00:00";
        accounts.put(id, a);
        return a;
    }

    private void seedMatch(String id, String p1, String p2, String sub, Result r1, Result r2, boolean web) {
        Match m = new Match();
        m.id = id; m.p1 = p1; m.p2 = p2; m.sub = sub; m.r1 = r1; m.r2 = r2; m.web = web;
        m.date = "2015-10-0" + (matches.size() + 1) + " 16:00:00";
        matches.put(id, m);
    }

    private void seedTest(String id, String profId, String name, String sub, Result marioResult) {
        Test t = new Test();
        t.id = id; t.profId = profId; t.name = name; t.teacher = "308"; t.school = "51"; t.sub = sub;
        t.date = "2015-10-05 09:00:00";
        if (marioResult != null) t.done.put("301", marioResult);
        tests.put(id, t);
    }

    private void seedMsg(String from, String to, String text, boolean seen) {
        Msg m = new Msg();
        m.id = newId(); m.from = from; m.to = to; m.text = text; m.seen = seen;
        m.date = "2015-10-06 18:0" + msgs.size() + ":00";
        msgs.add(m);
    }
}
