/*
 * Starts a Spring Boot context over the plug-in's package and calls the bean method named by the
 * first non-option argument. For the query methods, the second argument is parsed as JSON into
 * that method's request type. The returned value is printed as JSON, and then the context is
 * closed and the JVM exits. Options such as --db.url=... reach the context as properties.
 * Circular-reference detection is off, so an object reached twice is written out again rather than
 * as a fastjson $ref path.
 */
package example;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alibaba.fastjson.serializer.ValueFilter;
import com.alipay.tumaker.common.facade.api.tuservice.TuQueryFacade;
import com.alipay.tumaker.common.facade.model.request.TuQueryTemplateExecuteRequest;
import com.alipay.tumakertugraphdb.components.ConfigService;
import com.alipay.tumakertugraphdb.components.tuservice.request.TuQueryExecuteRequest;
import com.alipay.tumakertugraphdb.components.tuservice.service.TuQueryService;
import com.alipay.tumakertugraphdb.components.tuservice.service.impl.TuQueryManagerImpl;

import java.util.List;

import org.neo4j.driver.Value;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * The host's part: loads the plug-in as its host does, calls one method and prints the result as JSON.
 * Arguments: the method name, then for the query methods the request as JSON; --key=value sets a setting.
 */
@SpringBootApplication(scanBasePackages = "com.alipay.tumakertugraphdb")
public class ExampleHost {

    public static void main(String[] args) {
        ConfigurableApplicationContext context = SpringApplication.run(ExampleHost.class, args);
        // The method name must come first; with no non-option argument, call.get(0) below throws
        // IndexOutOfBoundsException.
        List<String> call = context.getBean(ApplicationArguments.class).getNonOptionArgs();
        // Any third or later non-option argument is ignored, and the two list methods never read
        // the request.
        String request = call.size() > 1 ? call.get(1) : null;
        Object result;
        switch (call.get(0)) {
            case "listSupportServices":
                result = context.getBean(ConfigService.class).listSupportServices();
                break;
            case "listSupportLanguages":
                result = context.getBean(ConfigService.class).listSupportLanguages();
                break;
            case "executeTuQuery":
                result = context.getBean(TuQueryService.class).executeTuQuery(JSON.parseObject(request, TuQueryExecuteRequest.class));
                break;
            case "executeFunctionTemplate":
                result = context.getBean(TuQueryService.class).executeFunctionTemplate(JSON.parseObject(request, TuQueryExecuteRequest.class));
                break;
            case "executeQueryGQL":
                // Looked up by implementation class because TuQueryFacade, as built here, declares
                // only executeQueryTemplateFunction. This method takes the host facade's request
                // type, not the plug-in's type used by the two calls above.
                result = context.getBean(TuQueryManagerImpl.class).executeQueryGQL(
                        JSON.parseObject(request, com.alipay.tumaker.common.facade.model.request.TuQueryExecuteRequest.class));
                break;
            case "executeQueryTemplateFunction":
                // getBean throws unless a TuQueryFacade bean exists, and TuQueryManagerTest shows
                // one is registered only when tumaker.store.engine is tugraph-db.
                result = context.getBean(TuQueryFacade.class).executeQueryTemplateFunction(JSON.parseObject(request, TuQueryTemplateExecuteRequest.class));
                break;
            default:
                throw new IllegalArgumentException("unknown method " + call.get(0));
        }
        // The result set holds the driver's own values: write each as its plain value.
        System.out.println(JSON.toJSONString(result, (ValueFilter) (object, name, value) -> value instanceof Value ? ((Value) value).asObject() : value,
                SerializerFeature.DisableCircularReferenceDetect));
        // SpringApplication.exit closes the context and returns its exit code, which System.exit
        // then hands to the JVM.
        System.exit(SpringApplication.exit(context));
    }
}
