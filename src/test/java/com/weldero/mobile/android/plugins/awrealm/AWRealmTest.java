package com.weldero.mobile.android.plugins.awrealm;

import static org.junit.Assert.assertEquals;

import com.weldero.mobile.android.GatewayRule;
import com.weldero.mobile.android.JsBridge;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** P15: a running app keeps its records in its realm through AWRealm. */
@RunWith(RobolectricTestRunner.class)
public class AWRealmTest {
    @Rule
    public GatewayRule rule = new GatewayRule();

    private JsBridge js;

    private String call(String action, String args) throws Exception {
        return js.answer("AWRealm", action, args);
    }

    @Test
    public void appKeepsRecordsInItsRealm() throws Exception {
        rule.installApp("notes");
        js = JsBridge.of(rule.host, rule.launchApp("notes"));

        call("create_object", "['Tag']");
        call("add_field", "['Tag',{name:'name',type:'string',key:true}]");
        call("create_object", "['Note']");
        assertEquals("OK", call("add_fields", "['Note',[{name:'id',type:'string',key:true},{name:'title',type:'string',index:true},"
                + "{name:'stars',type:'integer'},{name:'done',type:'boolean'},{name:'size',type:'double'},{name:'body',type:'binary'},"
                + "{name:'tag',type:'object',relationship:'Tag'},{name:'tags',type:'list',relationship:'Tag'}]]"));
        JSONObject described = new JSONObject(call("describe_object", "['Note']"));
        assertEquals("id title 8 LIST", described.get("key") + " " + described.get("index") + " "
                + described.getJSONArray("fields").length() + " " + described.getJSONArray("fields").getJSONObject(7).get("type"));

        call("insert", "['Tag',{name:'work'}]");
        call("insert", "['Tag',{name:'home'}]");
        call("insert", "['Note',{id:'n1',title:'Buy milk',stars:1,done:false,size:2,body:'abc',tag:{object:'Tag',field:'name',value:'home'}}]");
        call("insert", "['Note',{title:'Budget',stars:3,done:false,tags:{object:'Tag',field:'name',value:['work','home']}}]");
        assertEquals("OK", call("insert", "['Note',{id:'n3',title:'Call Bob',stars:2,done:true}]"));

        JSONArray found = new JSONArray(call("select", "['Note',[{type:'greaterThan',field:'stars',value:1},{type:'or'},"
                + "{type:'equalTo',field:'done',value:false}],{field:'stars',sort:'desc'}]"));
        assertEquals(3, found.length());
        assertEquals(36, found.getJSONObject(0).getString("id").length()); // generated key
        assertEquals("[{\"name\":\"work\"},{\"name\":\"home\"}]", found.getJSONObject(0).get("tags").toString());
        JSONObject milk = found.getJSONObject(2);
        assertEquals("n1 2 abc home", milk.get("id") + " " + milk.get("size") + " " + milk.get("body") + " "
                + milk.getJSONObject("tag").get("name"));

        call("update", "['Note',{done:true},[{type:'beginsWith',field:'title',value:'bu'}]]");
        call("remove", "['Note',[{type:'equalTo',field:'done',value:true},{type:'lessThan',field:'stars',value:3}]]");
        assertEquals("Budget true", new JSONArray(call("select", "['Note',[]]")).getJSONObject(0).get("title") + " "
                + new JSONArray(call("select", "['Note',[]]")).getJSONObject(0).get("done"));
        call("remove_all", "['Note']");
        assertEquals("[]", call("select", "['Note',[]]"));
        assertEquals("error: Scheme is null", call("insert", "['Nothing',{}]"));
    }
}
