/*
 * Lets each module that enables JSP compile and serve its own JSP pages inside the WebSphere web
 * container, by patching container internals through reflection. install adds every JSP-enabled
 * module's META-INF/classes directory and META-INF/lib jars to the providers array of the class
 * loader that loaded this class. It then finds the request processor mapped to ".jsp" and swaps
 * its translation context for a dynamic proxy. The proxy resolves real paths and JSP sources from
 * the modules first, and wraps the compiler, web app and JSP class loaders in URLClassLoaders over
 * the module URLs. The static fields keep the originals so uninstall can put them back, and the
 * installed flag makes later install calls return at once until uninstall clears it.
 */
package bof.extension.jspprocessor;

import bof.BOFException;
import bof.extension.Extension;
import bof.extension.ExtensionManager;
import bof.extension.util.ExtensionErrorCode;
import bof.framework.FrameworkConfiguration;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLStreamHandler;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.FilterChain;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * WebSphere平台下，用来实现模块独立编译运行jsp
 */
public class WebSphereJSPProcessor implements IJSPProcessor {	
	/**
	 * Field holding the processor's translation context; assigned together with the two fields
	 * below only after every lookup in install has succeeded, so uninstall can restore the
	 * original context through it.
	 */
	private static Field contextField;
	private static Object jspTranslationContext;
	/**
	 * Non-null only once install has reached the final swap, which is the test uninstall uses
	 * before restoring the context.
	 */
	private static Object jspRequestProcessor;
	/**
	 * Null until the first getJspCompilerFactory call; after that call it holds the wrapped web
	 * app loader, which getRealPath sets as the thread context loader.
	 */
	private static ClassLoader classLoader;
	
	/**
	 * All modules from the manager, with or without JSP; every lookup below skips those whose
	 * isEnableJSP is false.
	 */
	private static List<Extension> extensions;

    private static Field providersField;
	/**
	 * The original providers array, put back by uninstall.
	 */
	private static Object providers;

    private static boolean installed;

    /**
     * Module given to init; useParentClassLoader reads its flag, so init must run first.
     */
    private Extension extension;

	public void destroy() {
		uninstall();
	}

	/**
	 * install is static and guarded by the installed flag, so only the first successful call
	 * across all instances patches the container.
	 */
	public void init(Extension extension) throws ServletException {
		this.extension = extension;
		install(ExtensionManager.getInstance(),
                FrameworkConfiguration.getInstance().getContext());
	}

	/**
	 * Adds nothing to the request; JSP handling happens in the patched container.
	 */
	public void service(HttpServletRequest request, HttpServletResponse response,
            FilterChain chain) throws ServletException, IOException {
		chain.doFilter(request, response);
	}
	
	/**
	 * 安装系统
	 * @param extensionManager 其中包括所有模块
	 * @param servletContext 原始的servletcontext
	 */
	public static void install(ExtensionManager extensionManager, ServletContext servletContext) {
		try {
		    //已经安装直接返回
            if (installed) {
                return;
            }

			// Both lists are filled in step, one entry per classes directory or jar: URLs for the
			// new URLClassLoaders, canonical paths for the providers.
			List<URL> urlList = new ArrayList<URL>();
            List<String> pathList = new ArrayList<String>();
            boolean enableJSP = false;
            extensions = extensionManager.getExtensions();
	        for (Extension extension : extensions) {
                if (!extension.isEnableJSP()) {
                    continue;
                }

	            enableJSP = true;
		        File root = extension.getDir();
		        // Example: a module with META-INF/classes and two jars in META-INF/lib adds three
		        // entries to each list.
		        if (new File(root, "META-INF/classes").exists()) {
		            urlList.add(new File(root, "META-INF/classes").toURL());
		            pathList.add(new File(root, "META-INF/classes").getCanonicalPath());
		        }
		        if (new File(root, "META-INF/lib").exists()) {
    		        // Only regular files ending in ".jar" are taken; subdirectories and other
    		        // files are skipped.
    		        File[] libs = new File(root, "META-INF/lib").listFiles(new FileFilter() {
    		            public boolean accept(File pathname) {
    		                return pathname.isFile() && pathname.getName().endsWith(".jar");
    		            }
    		        });
    		        for (File lib : libs) {
    		            urlList.add(lib.toURL());
    		            pathList.add(lib.getCanonicalPath());
    		        }
		        }
	        }

	        //如果没有模块启用了JSP功能，则不加载WebSphereJSPProcessor
	        if (!enableJSP) {
	        	// installed stays false here, so a later call scans the modules again.
	        	return;
	        }
		        
	        URL [] urls =  urlList.toArray(new URL [urlList.size()]);
			
			//给web服务器自带classloader追加classpath
	        providersField = WebSphereJSPProcessor.class.getClassLoader().getClass().getDeclaredField("providers");
	        providersField.setAccessible(true);
	        providers = providersField.get(WebSphereJSPProcessor.class.getClassLoader());
	        Class<?> singlePathClassProviderClass = Array.get(providers, 0).getClass();
	        Constructor<?> singlePathClassProviderConstructor = singlePathClassProviderClass.getConstructor(String.class);
	        int providersLength = Array.getLength(providers);
	        // Existing providers are copied first, then one provider per module path is appended;
	        // pathList and urlList are filled together, so they have the same length.
	        Object newProviders = Array.newInstance(singlePathClassProviderClass, providersLength+urls.length);
	        System.arraycopy(providers, 0, newProviders, 0, providersLength);
	        // Example: four existing providers and three module paths give an array of seven, with
	        // the module paths at positions four to six.
	        for (int i=0;i<pathList.size();i++) {
	            Object newProvider = singlePathClassProviderConstructor.newInstance(pathList.get(i));
	            Array.set(newProviders, providersLength+i, newProvider);
	        }
	        // providersField and providers are already stored, so a failure after this swap is
	        // undone by uninstall.
	        providersField.set(WebSphereJSPProcessor.class.getClassLoader(), newProviders);
	        
	        //取得处理.jsp请求的jspRequestProcessor
	        Field contextField = servletContext.getClass().getDeclaredField("context");
	        contextField.setAccessible(true);
	        Object webApp = contextField.get(servletContext);
	        // requestMapper is declared two superclasses above the web app's runtime class.
	        Field requestMapperField = webApp.getClass().getSuperclass().getSuperclass().getDeclaredField("requestMapper");
	        requestMapperField.setAccessible(true);
	        Object requestMapper = requestMapperField.get(webApp);
	        Method map = requestMapper.getClass().getMethod("map", String.class);
	        Object jspRequestProcessor = map.invoke(requestMapper, ".jsp");
	        
	        //jsp编译时使用
	        contextField = jspRequestProcessor.getClass().getSuperclass().getDeclaredField("context");
            contextField.setAccessible(true);
            // Final so the handlers below can call the original context directly.
            final Object jspTranslationContext = contextField.get(jspRequestProcessor);
            //利用Java动态代理实现静态资源输出
            Object proxy = Proxy.newProxyInstance(jspTranslationContext.getClass().getClassLoader(),
            		new Class[]{jspTranslationContext.getClass().getClassLoader().loadClass("com.ibm.wsspi.jsp.context.translation.JspTranslationContext")},
            		new InvocationHandler() {
            			// Each cached object is created at most once, under synchronized(this), on
            			// the first call of its getter.
            			private Object jspInputSourceFactory_proxy;//这是JspInputSourceFactory代理类
            			private Object jspInputSourceFactory;
            			private Object jspInputSourceFactory_edru;
	            		private Object jspInputSourceFactory_searchClasspathForResources;
	            		private Object jspInputSourceFactory_classloader;
	            		private Object jspCompilerFactory;
	            		private Object jspClassloaderContext_proxy;//这是JspClassloaderContext代理类
	            		private Object jspClassloaderContext;
	            		
						public Object invoke(Object proxy, Method method, Object[] args)
								throws Throwable {
							// Returns the canonical path of the file from the first JSP-enabled
							// module whose getResource finds the name; when none does, control
							// falls through to the original context.
							if (method.getName().equals("getRealPath")) {
								String file = (String)args[0];
								for (Extension extension : extensions) {
				                    if (!extension.isEnableJSP()) {
										continue;
									}
				                    
		                            URL url = extension.getResource(file);//根据文件名得到文件路径
		                            if (url != null) {
		                                // 切换为追加了模块classpath的ClassLoader
		                                Thread.currentThread().setContextClassLoader(classLoader);
		                                return new File(url.toURI()).getCanonicalPath();
		                            }
								}
							} else if (method.getName().equals("getJspInputSourceFactory")) {
								synchronized(this) {
									if (jspInputSourceFactory == null) {
										//此处需调用原始的jspTranslationContext，调用代理会导致无限递归
										jspInputSourceFactory = method.invoke(jspTranslationContext, args);
										
										// These three private values are the arguments the
										// container's JspURLStreamHandler constructor needs, so
										// module sources get a handler built the same way the
										// factory would build it.
										Field edru = jspInputSourceFactory.getClass().getDeclaredField("edru");
										edru.setAccessible(true);
										jspInputSourceFactory_edru = edru.get(jspInputSourceFactory);
										
										Field searchClasspathForResources = jspInputSourceFactory.getClass().getDeclaredField("searchClasspathForResources");
										searchClasspathForResources.setAccessible(true);
										jspInputSourceFactory_searchClasspathForResources = searchClasspathForResources.get(jspInputSourceFactory);
										
										Field classloader = jspInputSourceFactory.getClass().getDeclaredField("classloader");
										classloader.setAccessible(true);
										jspInputSourceFactory_classloader = classloader.get(jspInputSourceFactory);

										jspInputSourceFactory_proxy = Proxy.newProxyInstance(jspInputSourceFactory.getClass().getClassLoader(),
												new Class[]{jspInputSourceFactory.getClass().getClassLoader().loadClass("com.ibm.wsspi.jsp.resource.JspInputSourceFactory")},
												new InvocationHandler(){
													public Object invoke(Object proxy,
															Method method, Object[] args)
															throws Throwable {
														// Only the one-argument createJspInputSource is
														// intercepted; other overloads and methods go
														// straight to the original factory.
														if (method.getName().equals("createJspInputSource") && args.length == 1) {
															String file = (String)args[0];
								              
								              for (Extension extension : extensions) {
								                  if (!extension.isEnableJSP()) {
								                    continue;
								                  }
								                  
								                            URL url = extension.getResource(file);//根据文件名得到文件路径
								                            if (url != null) {
								                              // The handler is built for the requested name, and
								                              // the input source uses the module directory's URL
								                              // as its base, so the compiler reads the page from
								                              // the module.
								                              Class<?> jspURLStreamHandlerClass = jspInputSourceFactory.getClass().getClassLoader().loadClass("com.ibm.ws.jsp.inputsource.JspURLStreamHandler");
								                              Constructor<?> cstr = jspURLStreamHandlerClass.getConstructor(String.class, jspInputSourceFactory.getClass().getClassLoader().loadClass("com.ibm.ws.webcontainer.util.ExtendedDocumentRootUtils"), boolean.class, ClassLoader.class);
								                              Object jspURLStreamHandler = cstr.newInstance(args[0], jspInputSourceFactory_edru, jspInputSourceFactory_searchClasspathForResources, jspInputSourceFactory_classloader);
								                              
								                              Class<?> jspInputSourceImplClass = jspInputSourceFactory.getClass().getClassLoader().loadClass("com.ibm.ws.jsp.inputsource.JspInputSourceImpl");
								                              cstr = jspInputSourceImplClass.getConstructor(URL.class, String.class, URLStreamHandler.class);
								                              return cstr.newInstance(extension.getDir().toURL(),args[0],jspURLStreamHandler);
								                            }
								              }
														}
														// Names not found in any JSP-enabled module are
														// served by the original factory.
														return method.invoke(jspInputSourceFactory, args);
													}
													
												}
												);
									}
									// The same proxy is returned on every call.
									return jspInputSourceFactory_proxy;
								}
							} else if (method.getName().equals("getJspCompilerFactory")) {
								synchronized(this) {
									if (jspCompilerFactory == null) {
										jspCompilerFactory = method.invoke(jspTranslationContext, args);

										// The compiler factory's private loader is replaced by a
										// URLClassLoader over the module URLs whose parent is the
										// old loader; by the usual parent-first delegation,
										// container classes still take precedence.
										Field loaderField = jspCompilerFactory.getClass().getDeclaredField("loader");
						            	loaderField.setAccessible(true);
										classLoader = (ClassLoader)loaderField.get(jspCompilerFactory);
                                        classLoader = new URLClassLoader(urls, classLoader);
						            	loaderField.set(jspCompilerFactory, classLoader);
						            	
						            	System.out.println(webApp.getClass());
                                        
                                        //webApp的loader同样追加模块classpath
                                        loaderField = webApp.getClass().getSuperclass().getDeclaredField("loader");
                                        loaderField.setAccessible(true);
                                        classLoader = (ClassLoader)loaderField.get(webApp);
                                        classLoader = new URLClassLoader(urls, classLoader);
                                        loaderField.set(webApp, classLoader);
									}
									return jspCompilerFactory;
								}
							} else if (method.getName().equals("getJspClassloaderContext")) {
								synchronized(this) {
									// The proxy's interface is loaded through the input source
									// factory's class loader, read from the cached
									// jspInputSourceFactory.
									if (jspClassloaderContext == null) {
										jspClassloaderContext = method.invoke(jspTranslationContext, args);
										jspClassloaderContext_proxy = Proxy.newProxyInstance(jspInputSourceFactory.getClass().getClassLoader(),
												new Class[]{jspInputSourceFactory.getClass().getClassLoader().loadClass("com.ibm.wsspi.jsp.context.JspClassloaderContext")},
												new InvocationHandler(){
													private ClassLoader classLoader;
													
													public Object invoke(Object proxy,
															Method method, Object[] args)
															throws Throwable {
														// getClassLoader gets a module-aware wrapper created
														// once per handler; every other method goes to the
														// original context.
														if (method.getName().equals("getClassLoader")) {
															synchronized(this) {
																if (classLoader == null) {
																	classLoader = (ClassLoader)method.invoke(jspClassloaderContext, args);
									                                classLoader = new URLClassLoader(urls, classLoader);
																}
																return classLoader;
															}
														}
														return method.invoke(jspClassloaderContext, args);
													}
												}
												);
									}
									return jspClassloaderContext_proxy;
								}
							}
							
							// Every method not handled above is passed to the original translation
							// context.
							return method.invoke(jspTranslationContext, args);
						}
            		}
            		);
            // These statics are set only here, after all lookups have succeeded, so a failed
            // install leaves uninstall with nothing to restore on the processor.
            WebSphereJSPProcessor.contextField = contextField;
            WebSphereJSPProcessor.jspRequestProcessor = jspRequestProcessor;
            WebSphereJSPProcessor.jspTranslationContext = jspTranslationContext;
            
            // The proxy is put in place last, once all originals are saved.
            contextField.set(jspRequestProcessor, proxy);

            installed = true;
		} catch (Exception e) {
		    // Undo the steps already taken, so init fails instead of going on half patched.
		    uninstall();
		    // Callers such as init receive the failure as a BOFException carrying JSP_ERROR and
		    // the original cause.
		    throw new BOFException(ExtensionErrorCode.JSP_ERROR, e);
		}
	}

	/**
	 * Puts back the saved providers array and translation context and clears installed; the saved
	 * fields are kept, so a repeated call restores the same values again. Errors are printed, not
	 * thrown.
	 */
	public static void uninstall() {
        try {
		    if (jspRequestProcessor != null) {
		        contextField.set(jspRequestProcessor, jspTranslationContext);
		    }
            if (providersField != null) {
                providersField.set(WebSphereJSPProcessor.class.getClassLoader(), providers);
            }
            installed = false;
		} catch (Exception e) {
		    e.printStackTrace();
		}
	}

    /**
     * Returns the JSP flag of the module given to init.
     */
    public boolean useParentClassLoader() {
        return extension.isEnableJSP();
    }
}
