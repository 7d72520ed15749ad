/*
 * Wraps an EJB found through JNDI. The constructor looks up and narrows the home, reads the home
 * and remote interface classes from its metadata, calls the home's no-argument create by
 * reflection and narrows the result to the remote interface. invoke then calls any named method on
 * that reference by reflection. valid becomes true only when construction completes and becomes
 * false after the first failed invoke; nothing sets it back, so callers can check isValid and
 * build a new client.
 */
package psdi.iface.util;

import java.lang.reflect.Method;
import java.util.Properties;

import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;

public class EJBClient {

	 private EJBHome home = null;
	    private EJBObject remoteRef = null;
	    
	    Class homeClass = null;
	    Class remoteClass = null;
	    
	    private boolean valid = false;
	    

	    public EJBClient(String jndiName) throws Exception {
	        this(jndiName, null);
	    }

	    public EJBClient(String jndiName, Properties env) throws Exception {
	        createHomeAndRemoteHandles(jndiName, env);
	        valid = true;
	    }

	    private void createHomeAndRemoteHandles(String jndiName, Properties env)
	            throws Exception {
	        home = lookupHome(jndiName,env);
	        
	        // Relies on lookupHome having filled homeClass and remoteClass first; a null parameter
	        // array selects the no-argument create.
	        Method createMethod = homeClass.getMethod("create", (Class[])null);
	        Object ref = createMethod.invoke(home,(Object[])null);
	        

	        this.remoteRef = (EJBObject) narrow(ref,remoteClass);
	    }

	    public Object invoke(String methodName, Class[] paramClasses, Object[] params) throws Exception {
	        try {
	            Method remoteMethod = remoteRef.getClass().getMethod(methodName, paramClasses);

	            Object data = remoteMethod.invoke(remoteRef, params);
	            
	           
	            return data;
	        } catch (Exception e) {
	            // something went wrong, make this object invalid.
	            valid = false;
	            throw e;
	        }
	    }

	    private Object narrow(Object ref, Class c) throws Exception{
	        
	        return PortableRemoteObject.narrow(ref, c);
	    }
	    
	    
	    private EJBHome lookupHome(String jndiName, Properties env)
	            throws Exception {
	        Context ctx = getInitialContext(env);
	        
	        try {
	            Object home = ctx.lookup(jndiName);
	            EJBHome ejbHome = (EJBHome)narrow(home, EJBHome.class);
	            // Both interface classes are read from the metadata before the home is narrowed to
	            // its own class; the naming context is closed in finally whether or not the lookup
	            // succeeds.
	            homeClass = ejbHome.getEJBMetaData().getHomeInterfaceClass();
	             
	            remoteClass = ejbHome.getEJBMetaData().getRemoteInterfaceClass();
	            return (EJBHome) narrow(home, homeClass);
	        } catch (NamingException ne) {
	            ne.printStackTrace();
	            throw ne;
	        } finally {
	            if (ctx != null) ctx.close();
	        }
	    }

	    private Context getInitialContext(Properties env) throws Exception {
	        try {
	            if (env != null) {
	                return new InitialContext(env);
	            } else {
	                return new InitialContext();
	            }
	        } catch (NamingException ne) {
	            
	            throw ne;
	        }
	    }

	    public boolean isValid() {
	        return valid;
	    }
}
