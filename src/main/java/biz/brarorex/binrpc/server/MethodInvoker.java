package biz.brarorex.binrpc.server;

import biz.brarorex.binrpc.common.RPCFault;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Vector;

/** This class is an implementation of <code>RPCHandler</code>
 *  that invokes methods by name on a target object.
 *  @see biz.brarorex.binrpc.server.RPCHandler
 *  @see biz.brarorex.binrpc.server.Dispatcher
 **/
public class MethodInvoker implements RPCHandler
{
    // The object on which all methods will be invoked.
    private Object _target;
    // The class on which all methods will be invoked.
    private Class _targetClass;

    /** Creates a new <code>MethodInvoker</code> given
     *  an <code>Object</code>. The object's class
     *  will be searched for named methods.
     */
    public MethodInvoker(Object target)
    {
        _target = target;
        // A Class target is searched itself, not as java.lang.Class. Because the Class object is
        // then passed as the receiver to invoke, only its static methods can run.
        _targetClass = (target instanceof Class) ? (Class) target : target.getClass();
    }

    /** Executes the named method with the supplied parameters.
     **/
    /* (non-Javadoc)
     * @see biz.brarorex.binrpc.server.RPCHandler#execute(java.lang.String, java.util.Vector)
     */
    public Object execute(String methodName, Vector argsIn) throws RPCFault
    {
        // Extract types from supplied parameters.
        Class[] argTypes = null;
        Object[] args = null;
        // With null argsIn both arrays stay null, which getMethod and invoke treat as no
        // parameters.
        if (argsIn != null)
        {
            args = new Object[argsIn.size()];
            argTypes = new Class[args.length];
            for (int i = 0; i < args.length; i++)
            {
                Object arg = argsIn.get(i);
                args[i] = arg;
                // Integer, Double and Boolean map to int, double and boolean, so handler methods
                // must declare the primitives. Other arguments match only their exact runtime
                // class, not a supertype or interface. A null element fails at getClass().
                if (arg instanceof Integer)
                {
                    argTypes[i] = Integer.TYPE;
                }
                else if (arg instanceof Double)
                {
                    argTypes[i] = Double.TYPE;
                }
                else if (arg instanceof Boolean)
                {
                    argTypes[i] = Boolean.TYPE;
                }
                else
                {
                    argTypes[i] = arg.getClass();
                }
            }
        }

        // Search target's class for the method name with
        // the given types.
        Method method = null;
        // Drops any remaining dotted prefix. With no dot n is -1 and the name is kept.
        int n = methodName.lastIndexOf('.');
        if ((n >= 0) && (n <= methodName.length()))
        {
            methodName = methodName.substring(n + 1);
        }
        try
        {
            // Only public methods, including inherited ones, are found.
            method = _targetClass.getMethod(methodName, argTypes);
        }
        catch (Exception e)
        {
            throw new RPCFault("UNKNOWN_METHOD", "Method '" + methodName + "' not found " + "with these arguments.", e);
        }

        // Methods declared by Object itself are not exposed.
        if (method.getDeclaringClass() == Object.class)
        {
            throw new RPCFault("UNKNOWN_METHOD", "No method found");
        }

        // We don't support void return types.
        if (method.getReturnType() == Void.TYPE)
        {
            throw new RPCFault("ERROR", "void return types for handler methods not supported");
        }

        // Invoke and return results.
        Object result = null;
        try
        {
            result = method.invoke(_target, args);
        }
        catch (InvocationTargetException ite)
        {
            // Unwrap the real exception.
            Throwable t = ite.getTargetException();
            // Rethrow encapsulated RPCFault correctly.
            if (t instanceof RPCFault)
            {
                // Faults raised by the handler method reach the caller unchanged. Any other
                // exception becomes ERROR with the cause's message.
                throw (RPCFault) t;
            }
            throw new RPCFault("ERROR", t.getMessage(), t);
        }
        catch (Exception e)
        {
            // Remaining invoke failures, such as access or argument mismatches, are reported as
            // UNKNOWN_METHOD.
            throw new RPCFault("UNKNOWN_METHOD", e.getMessage(), e);
        }
        return result;
    }
}
