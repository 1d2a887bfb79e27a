/*
 * Chooses the JNDI naming context for the calling thread and binds names into contexts, creating
 * intermediate subcontexts on the way. init must run first: it creates the per-thread stack,
 * stores the name parser and builds the default context. get prefers the top of the calling
 * thread's stack, then a web context registered for the thread's context class loader, then the
 * default context.
 */
package pku.as.services.naming;

import java.util.concurrent.ConcurrentHashMap;

import javax.naming.Context;
import javax.naming.InvalidNameException;
import javax.naming.LinkRef;
import javax.naming.Name;
import javax.naming.NameNotFoundException;
import javax.naming.NameParser;
import javax.naming.NamingException;
import javax.naming.NotContextException;

import pku.as.utility.ThreadLocalStack;

/**
 * Enterprise naming context manager.
 * 
 * 
 *
 */
public class ENCManager {

    /**
     * The enterprise naming contexts.
     */
    private static ThreadLocalStack<Context> encs;

    /**
     * ConcurrentHashMap takes no null key or value, so a null loader or context throws
     * NullPointerException here and in get's lookup.
     */
    private static ConcurrentHashMap<ClassLoader, Context> webEncs =
            new ConcurrentHashMap<ClassLoader, Context>();

    /**
     * Only set by init; the String overload of bind parses through it.
     */
    private static NameParser parser;

    private static Context defaultContext = null;

    /**
     * 在容器启动时完成ENC Manager初始化操作
     * 
     * @param naming_service
     */
    public static void init(NamingServiceInterface naming_service,
            NameParser nameParser) {
        // 创建线程本地栈
        encs = new ThreadLocalStack<Context>();
        // Stored before the try, so the parser is available even when building the default context
        // fails.
        parser = nameParser;
        try {
            // 创建EnterpriseNamingContext,默认context
            defaultContext = naming_service.createEnerpriseNamingContext();

            // 为java:transaction/UserTransaction创建引用链接
            defaultContext.bind("UserTransaction", new LinkRef(
                    "java:transaction/UserTransaction"));

        } catch (NamingException e) {
            // The exception is only printed and init still returns. defaultContext is left null if
            // creation failed, or set without the UserTransaction link if the bind failed.
            e.printStackTrace();
        }
    }

    /**
     * A later call with the same class loader replaces its earlier context.
     */
    public static void pushWebEnc(ClassLoader cl, Context ctx) {
        webEncs.put(cl, ctx);
    }

    public static void removeWebEnc(ClassLoader cl) {
        webEncs.remove(cl);
    }

    /**
     * 将Enterprise Naming Context压入线程的栈顶部
     * 
     * @param enc
     */
    public static void push(Context enc) {
        // The stack is per thread, so each push should be undone by pop on the same thread.
        encs.push(enc);
    }

    public static Context pop() {
        return encs.pop();
    }

    /**
     * 取得线程的栈顶部的Enterprise Naming Context
     * 
     * @return
     */
    public static Context get() {
        Context enc = encs.peek();

        // 如果有EJB到达，直接是Ejb的Context
        if (enc != null) {
            return enc;
        }

        // Servlet时判断webContext不为空并且每个context都有自己的Classloader，
        // 如果是Classloader有效，就使用。
        Context webEnc = webEncs.get(Thread.currentThread()
                .getContextClassLoader());

        // Web环境，直接使用web服务的Context
        if (webEnc != null) {
            return webEnc;
        }

        // Null when init never ran or its context creation failed.
        return defaultContext;
    }

    /**
     * Walks a compound name one component at a time, reusing an existing context or creating a
     * missing one, and stops with NotContextException on a non-context binding. For a/b it
     * resolves or creates a in ctx, then recurses with b inside a and returns the context for b.
     */
    private static Context createSubcontext(Context ctx, Name p_name)
            throws NamingException {
        if (p_name.isEmpty())
            throw new InvalidNameException(
                    "Invalid Name: Name can not be empty!");

        Context subContext = null;
        try {
            // check whether the context already exists or not
            Object p_obj = ctx.lookup(p_name.get(0));
            if (p_obj instanceof Context) {
                subContext = (Context) p_obj;
            } else {
                throw new NotContextException("Name \"" + p_name.get(0)
                        + "\" is not a Context!");
            }
        } catch (NameNotFoundException e) {
            // create sub context
            subContext = ctx.createSubcontext(p_name.get(0));
        }

        if (p_name.size() == 1) {
            return subContext;
        } else {
            return createSubcontext(subContext, p_name.getSuffix(1));
        }
    }

    /**
     * 在Context中创建一个命名绑定
     * 
     * @param p_name
     * @param p_obj
     * @throws NamingException
     */
    public static void bind(Context ctx, String p_name, Object p_obj)
            throws NamingException {
        bind(ctx, parser.parse(p_name), p_obj);
    }

    /**
     * 在Context中创建一个命名绑定
     * 
     * @param name
     * @param p_obj
     * @throws NamingException
     */
    public static void bind(Context ctx, Name name, Object p_obj)
            throws NamingException {
        if (name.isEmpty()) {
            throw new InvalidNameException(
                    "Invalid Name: Name can not be empty!");
        }

        // For x/y/z the prefix x/y is resolved or created through createSubcontext and z is bound
        // there, so only the last component holds p_obj.
        int length = name.size();

        // 如果名称的长度为1,直接bind
        if (length == 1) {
            ctx.bind(name, p_obj);
        }
        // 创建SubContext,并且在子Context中创建命名绑定
        else {
            Context subContext = createSubcontext(ctx, name.getPrefix(length - 1));
            subContext.bind(name.get(length - 1), p_obj);
        }
    }
}
