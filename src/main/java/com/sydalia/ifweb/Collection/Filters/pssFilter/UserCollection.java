package com.sydalia.ifweb.Collection.Filters.pssFilter;

import com.sydalia.ifweb.Shared.servlet.ServletUtils;

import java.security.Principal;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class UserCollection {

	private static final String USER_COLLECTION_COOKIE = "I4WU";
	private static final String USER_COLLECTION_CLIENT_COOKIE = "I4W_AUN";
	private static final String SITE_MINDER_USER = "SM_USER"; // the user is looked up in the SM_USER header first.
														// if no such header, the SM_USER cookie is searched
														// if no such cookie found then the url parameters are searched
	 
	 
	private static String escape(String user){
		//
		// remove user empty spaces and ';'
		//
		user = user.trim();
		user = user.replace(' ','_');
		user = user.replace(';','_');
		return user;
	}
 
	 
	private static  String clientMethodUser(HttpServletRequest req , I4WebFilterConfiguration i4WebFilterCfg ,Cookie[] cookiesArr){
		String user =  Utils.getI4WCookie(cookiesArr, USER_COLLECTION_CLIENT_COOKIE);
		if(user.equals("")){
			return null;	
		}
		return user;
	}
	
	private static  String userDefinedUser(HttpServletRequest req , I4WebFilterConfiguration i4wCfg ,String uriParams){
		int collectionType = i4wCfg.customCollectedUserType ;
		String collectionKey = i4wCfg.customCollectedUserKey ;
		return ServletUtils.getCustomField(req,collectionType,collectionKey,uriParams);
	}
	
	private static String siteMinderUser (HttpServletRequest req , I4WebFilterConfiguration i4wCfg ,String uriParams,Cookie[] cookiesArr){
		String user = null ;
		
		 // try header first of all
		 user = req.getHeader(SITE_MINDER_USER);
		 if(user == null){
			 // try the cookie (not client cookie but the one by the siteminder plugin) 
			user =  Utils.getI4WCookie(cookiesArr, SITE_MINDER_USER);
			 if(user.equals("")){ // if not found try url parameter
				 user = ServletUtils.getParameterFromUrl(uriParams,SITE_MINDER_USER);
				 
			 }
		 }
		 return user;
	}

	private static  String remoteMethodUser(HttpServletRequest req , I4WebFilterConfiguration i4wCfg){
		return req.getRemoteUser();
	}

	private static  String j2EEMethodUser(HttpServletRequest req , I4WebFilterConfiguration i4wCfg){
		Principal userPrincipal = req.getUserPrincipal();
		return userPrincipal == null ? null : userPrincipal.getName();
	}

 
    private static void logMethod(String method){
    	if(Utils.bDebug){
    		Utils.log("info","Automatic user collection method: " + method);
    	}
    }
    
    private static String autoMethodUser(HttpServletRequest req , I4WebFilterConfiguration i4wCfg ,String uriParams,Cookie[] cookiesArr) {

    	String user	 = null;
    	
    	//-------------------------------------------------------
    	//
    	//  SITE MINDER
    	//
    	// -------------------------------------------------------
    	if( (user = siteMinderUser(req,i4wCfg,uriParams,cookiesArr)) != null){
    		logMethod("siteminder");
    		return user;
    	}
    	
    	//-------------------------------------------------------
    	//
    	//  CLIENT METHOD
    	//
    	// -------------------------------------------------------

    	String clientUser = clientMethodUser(req, i4wCfg,cookiesArr);

    	// the application's cookie may also carry the authentication method after the last ':'.
    	// strip it to get the plain user name
    	if(clientUser != null){
    		int i = clientUser.lastIndexOf(':');
    		if(i != -1){
    			String method = clientUser.substring(i + 1);
    			clientUser = clientUser.substring(0,i);
    			//"Forms" authentication type is handled here but can pass if we do not have j2ee user
    			if(!"Forms".equals(method)){
    				logMethod(method);
    				return clientUser;
    			}
    		}
    	}
			
    	if( (user = j2EEMethodUser(req,i4wCfg)) != null){
    		logMethod("j2ee");
    		return user;
    	}
    	
		//-------------------------------------------------------
    	//
    	//  REMOTE USER 
    	//
    	// -------------------------------------------------------

        if( (user = remoteMethodUser(req,i4wCfg)) != null){
    			logMethod("remoteuser");
    			return user;
    	}
    	
    	
    	
    	//this is only for Forms logins. We could not get any other j2e or remote user so at least we get it from client method!
    	if(clientUser != null){
			logMethod("Forms");
    	}
    	return clientUser;
    }
    
    
    public static String extractUser(HttpServletRequest req , HttpServletResponse res ,I4WebFilterConfiguration i4wCfg,String uriParams,Cookie[] cookiesArr) {

	     	String user = null;
	 
	     	switch(i4wCfg.userCollectionMode){
	     		
	     		case I4WebConst.USER_COLLECTION_MODE_AUTO:
					user = autoMethodUser(req,i4wCfg,uriParams,cookiesArr);
	     			break;
	     		
	     		case I4WebConst.USER_COLLECTION_MODE_J2EE:
	     			user = j2EEMethodUser(req,i4wCfg);
	     			break;
	     			
	     		case I4WebConst.USER_COLLECTION_MODE_SITEMINDER:
	     			 user = siteMinderUser(req,i4wCfg,uriParams,cookiesArr);
	     			break;
	     		
	     		case I4WebConst.USER_COLLECTION_MODE_REMOTE_USER:
	     			 user = remoteMethodUser(req,i4wCfg);
	     			break;
	     			
	     		case I4WebConst.USER_COLLECTION_MODE_USER_DEFINED:
	     			 user = userDefinedUser(req,i4wCfg,uriParams);
		     		break;

	     		case I4WebConst.USER_COLLECTION_MODE_FORMS:
	     		case I4WebConst.USER_COLLECTION_MODE_USER_DEFINED_CLIENT:
				case I4WebConst.USER_COLLECTION_MODE_SIEBEL:
	     		case I4WebConst.USER_COLLECTION_MODE_ORACLE_APPS:
				case I4WebConst.USER_COLLECTION_MODE_PEOPLESOFT:
				case I4WebConst.USER_COLLECTION_MODE_SAP:
	     			user = clientMethodUser(req,i4wCfg,cookiesArr);	 
	     			 // the application's cookie may also carry the authentication method after the last ':'.
	     		     // strip it to get the plain user name
	     			if(user != null){
	     				int i = user.lastIndexOf(':');
	     				if(i != -1){
	     					user = user.substring(0,i); 
	     				}
	     			}
	     			break;
	     			
	     		}
	     		
	     		if(Utils.bDebug){
	     			if(user != null){
	     				Utils.log("info","User collection: collected user: " + user +
	     						", method: " + I4WebFilterConfiguration.convertUserCollectionNumToStr(i4wCfg.userCollectionMode)
	     							);
	     				
	     			}
	     			else{
	     				Utils.log("info","User collection: could not find user using method: " + 
	     						I4WebFilterConfiguration.convertUserCollectionNumToStr(i4wCfg.userCollectionMode));
	     			}
	     		}
	     		
	     		if(user == null){
	     			//if we don't find the user via an automatic way we try to use the server side (i4w) cookie information yet
	     			//try the server side cookie (USER_COLLECTION_COOKIE)
	     		   	String userCookie = Utils.getI4WCookie(cookiesArr, USER_COLLECTION_COOKIE);
	     		   	
	     		   	if("".equals(userCookie)){
	     		   		userCookie = null;
	     		   	}
	     		   	
	     			if(Utils.bDebug && userCookie != null){
	     				Utils.log("info","User collection: using user from server side cookie: " + userCookie);
	     			}
	     			return userCookie;
	     		}
	     		
	     		//here user is not null    
	     		
	     		user = Utils.translateString(i4wCfg,user);
	    		
	     		user = escape(user);
	     		
	     		String userCookie = Utils.getI4WCookie(cookiesArr, USER_COLLECTION_COOKIE);
	        		                   
	     		// make sure the user on the server side cookie is the same as the one we collected already
	     		if(!userCookie.equals(user)){
	     			Cookie cookie = new Cookie(USER_COLLECTION_COOKIE, user);
	     			cookie.setPath("/");
	     			res.addCookie(cookie);
	     		}
	     		
	     		return user;
    	}


}
